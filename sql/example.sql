-- Example application EXAMPLE: its metadata in schema lui and its data in schema example (made anew here).
-- Forms of later issues are appended in their own sections at the end.

-- == Data: schema example, read through the user connection EX (mode C, search_path example) ==
DROP SCHEMA IF EXISTS example CASCADE;
CREATE SCHEMA example;
CREATE TABLE example.item (id integer PRIMARY KEY, name text NOT NULL, qty integer NOT NULL, price numeric(8,2) NOT NULL, sold date,
  note text);
INSERT INTO example.item VALUES
  (1, 'Apple', 10, 1.20, '2024-01-05', 'fresh'), (2, 'Banana', 25, 0.50, '2024-01-12', NULL), (3, 'Cherry', 5, 4.00, '2024-02-01', 'red'),
  (4, 'Date', 8, 3.10, NULL, NULL), (5, 'Elderberry', 2, 7.50, '2024-02-20', 'rare'), (6, 'Fig', 12, 2.25, '2024-03-03', NULL),
  (7, 'Grape', 30, 1.75, '2024-03-15', 'green'), (8, 'Honeydew', 1, 5.00, '2024-04-02', NULL), (9, 'Kiwi', 18, 0.80, NULL, 'sour'),
  (10, 'Lemon', 40, 0.40, '2024-05-10', NULL), (11, 'Mango', 6, 2.90, '2024-05-25', 'sweet'), (12, 'Nectarine', 9, 1.60, '2024-06-30', NULL);

SET search_path TO lui;

-- == Application, languages, properties ==
-- Connection EX (the app's Connection): the ON_LOAD of EX_ITEMS opens it, in mode C on the server's own database as lui/lui with
-- search_path example; a form that can be opened first (INITIAL_FORM:X in the Open Params) takes the same ON_LOAD
INSERT INTO lui_t_application (code, name, owner) VALUES ('EXAMPLE', 'ENG:Example application;RUS:Пример приложения;', 'lui');
INSERT INTO lui_t_language (app_code, code, name, language_code, is_def, locale) VALUES
  ('EXAMPLE', 'ENG', 'ENG:English;RUS:Английский;', NULL, 'Y', 'en_US'),
  ('EXAMPLE', 'RUS', 'ENG:Russian;RUS:Русский;', 'ENG', 'N', 'ru_RU');
INSERT INTO lui_t_application_property (app_code, code, value, def_value, in_memory) VALUES
  ('EXAMPLE', 'INITIAL_FORM', 'EX_ITEMS', '', 'Y'), ('EXAMPLE', 'Connection', 'EX', '', 'Y');

-- == EX_ITEMS: LIST of example.item (grid jobs: query, move, select, QBE, totals, sort, preferences, configurations) ==
INSERT INTO lui_t_form (app_code, code, formtype_code) VALUES ('EXAMPLE', 'EX_ITEMS', 'LIST');
INSERT INTO lui_t_config (app_code, form_code, code, name) VALUES ('EXAMPLE', 'EX_ITEMS', 'DEFAULT', 'ENG:Default;RUS:По умолчанию;');
INSERT INTO lui_t_element (app_code, form_code, code, name, etype, seq, element_code) VALUES
  ('EXAMPLE', 'EX_ITEMS', 'ID', 'Id', 'ITEM', 1, NULL), ('EXAMPLE', 'EX_ITEMS', 'NAME', 'ENG:Name;RUS:Название;', 'ITEM', 2, NULL),
  ('EXAMPLE', 'EX_ITEMS', 'QTY', 'ENG:Quantity;RUS:Количество;', 'ITEM', 3, NULL), ('EXAMPLE', 'EX_ITEMS', 'PRICE', 'ENG:Price;RUS:Цена;', 'ITEM', 4, NULL),
  ('EXAMPLE', 'EX_ITEMS', 'SOLD', 'ENG:Sold;RUS:Продано;', 'ITEM', 5, NULL), ('EXAMPLE', 'EX_ITEMS', 'NOTE', 'ENG:Note;RUS:Примечание;', 'ITEM', 6, NULL),
  ('EXAMPLE', 'EX_ITEMS', 'QBE', 'QBE', 'ACTION', 11, NULL), ('EXAMPLE', 'EX_ITEMS', 'RUN_QUERY', 'RUN_QUERY', 'ACTION', 12, NULL),
  ('EXAMPLE', 'EX_ITEMS', 'SYSMENU$QBENOT', 'SYSMENU$QBENOT', 'ACTION', 13, NULL), ('EXAMPLE', 'EX_ITEMS', 'REQUERY', 'REQUERY', 'ACTION', 14, NULL),
  ('EXAMPLE', 'EX_ITEMS', 'RELOAD', 'RELOAD', 'ACTION', 15, NULL), ('EXAMPLE', 'EX_ITEMS', 'COLMENU$SORTDESC', 'COLMENU$SORTDESC', 'ACTION', 16, NULL),
  ('EXAMPLE', 'EX_ITEMS', 'NOTE_SAVE', 'NOTE_SAVE', 'ACTION', 17, 'NOTE');
INSERT INTO lui_t_value (app_code, form_code, config_code, element_code, property_code, value, is_multilang)
SELECT 'EXAMPLE', 'EX_ITEMS', 'DEFAULT', e, p, v, CASE WHEN v LIKE 'ENG:%' THEN 'Y' ELSE 'N' END FROM (VALUES
  (NULL, 'HEADER', 'ENG:Items;RUS:Товары;'), (NULL, 'QUERY_TEXT', 'select * from item'), (NULL, 'PORTION', '5'),
  (NULL, 'ADD_INFO', '{F:NAME}: {F:QTY} x {F:PRICE}'),
  (NULL, 'ON_LOAD', 'JS:if (!App.userDbConnections.containsKey(''EX'')) App.addUserDbConnection(''EX'',''Example'',''C'',''lui'',''lui'',App.getProperty(''dbURL''),''example'')'),
  ('ID', 'CAPTION', 'Id'), ('ID', 'DEFINITION', 'id'), ('ID', 'DATA_TYPE', 'NUMBER'), ('ID', 'FOR_UNIQUE_KEY', 'Y'), ('ID', 'SORT', '20'),
  ('ID', 'TOTAL', 'count(*)'),
  ('NAME', 'CAPTION', 'ENG:Name;RUS:Название;'), ('NAME', 'DEFINITION', 'name'), ('NAME', 'HINT', '{F:NOTE}'),
  ('QTY', 'CAPTION', 'ENG:Quantity;RUS:Количество;'), ('QTY', 'DEFINITION', 'qty'), ('QTY', 'DATA_TYPE', 'NUMBER'),
  ('QTY', 'TOTAL', 'sum("QTY")'), ('QTY', 'VISUALIZATION', '{JS:Number(''{F:QTY}'')<5?''low'':''''}'),
  ('PRICE', 'CAPTION', 'ENG:Price;RUS:Цена;'), ('PRICE', 'DEFINITION', 'price'), ('PRICE', 'DATA_TYPE', 'NUMBER'),
  ('SOLD', 'CAPTION', 'ENG:Sold;RUS:Продано;'), ('SOLD', 'DEFINITION', 'sold'), ('SOLD', 'DATA_TYPE', 'DATE'), ('SOLD', 'SORT', '10'),
  ('NOTE', 'CAPTION', 'ENG:Note;RUS:Примечание;'), ('NOTE', 'DEFINITION', 'note'),
  ('QBE', 'PROMPT', 'ENG:Query by example;RUS:Запрос по образцу;'), ('QBE', 'ROLE', 'QBE'), ('QBE', 'AFTER', 'QBE'),
  ('RUN_QUERY', 'PROMPT', 'ENG:Run the query;RUS:Выполнить запрос;'), ('RUN_QUERY', 'ROLE', 'EXECUTEQUERY'), ('RUN_QUERY', 'AFTER', 'ALL'),
  ('SYSMENU$QBENOT', 'PROMPT', 'ENG:Not matching the query;RUS:Не соответствующие запросу;'), ('SYSMENU$QBENOT', 'AFTER', 'ALL'),
  ('SYSMENU$QBENOT', 'PROC_INITIALLY', 'JS:var f=App.getForm(); f.setProperty(''QBE_NOT'', f.getProperty(''QBE_NOT'')==''Y''?''N'':''Y'')'),
  ('REQUERY', 'PROMPT', 'ENG:Requery;RUS:Перечитать;'), ('REQUERY', 'BUTTON', 'ENG:Requery;RUS:Перечитать;'), ('REQUERY', 'AFTER', 'ALL'),
  ('RELOAD', 'PROMPT', 'ENG:Reload;RUS:Перезагрузить;'), ('RELOAD', 'BUTTON', 'ENG:Reload;RUS:Перезагрузить;'), ('RELOAD', 'AFTER', 'REFRESH'),
  ('COLMENU$SORTDESC', 'PROMPT', 'ENG:Sort descending;RUS:Сортировать по убыванию;'), ('COLMENU$SORTDESC', 'AFTER', 'ALL'),
  ('COLMENU$SORTDESC', 'PROC_INITIALLY', 'JS:var f=App.getForm(); f.JSON2sort(''[{"code":"''+f.getVal(''ColumnMenu'')+''","sort":"-1"}]'')'),
  ('NOTE_SAVE', 'PROMPT', 'ENG:Save the note;RUS:Сохранить примечание;'), ('NOTE_SAVE', 'ROLE', 'POSTEDIT'), ('NOTE_SAVE', 'AFTER', 'CURRENT'),
  ('NOTE_SAVE', 'PROC_INITIALLY', 'SQL:update item set note=upper({F2SQL:NOTE}) where id={F:ID}')) x(e, p, v);

-- == Blank forms, data entry and actions ==
-- EX_ITEM: BLANK over one row of example.item (ITEM_ID; none: a new row), on the session connection EXS (mode S, not autocommit):
-- SAVE writes the row and runs the form's COMMIT statement (from CHILD_COMMIT of the calling action)
INSERT INTO lui_t_form (app_code, code, formtype_code) VALUES ('EXAMPLE', 'EX_ITEM', 'BLANK');
INSERT INTO lui_t_config (app_code, form_code, code, name) VALUES ('EXAMPLE', 'EX_ITEM', 'DEFAULT', 'ENG:Default;RUS:По умолчанию;');
INSERT INTO lui_t_element (app_code, form_code, code, name, etype, seq, element_code)
SELECT 'EXAMPLE', 'EX_ITEM', c, c, t, row_number() OVER (), NULL FROM (VALUES ('ID', 'ITEM'), ('NAME', 'ITEM'), ('QTY', 'ITEM'), ('PRICE', 'ITEM'),
  ('SOLD', 'ITEM'), ('NOTE', 'ITEM'), ('SAVE', 'ACTION'), ('CANCEL', 'ACTION')) x(c, t);
INSERT INTO lui_t_value (app_code, form_code, config_code, element_code, property_code, value, is_multilang)
SELECT 'EXAMPLE', 'EX_ITEM', 'DEFAULT', e, p, v, CASE WHEN v LIKE 'ENG:%' THEN 'Y' ELSE 'N' END FROM (VALUES
  (NULL, 'HEADER', 'ENG:Item;RUS:Товар;'), (NULL, 'QUERY_TEXT', 'select * from item where id={F2SQL:ITEM_ID}'),
  (NULL, 'ON_LOAD', 'JS:if (!App.userDbConnections.containsKey(''EXS'')) App.addUserDbConnection(''EXS'',''Example transactions'',''S'',''lui'',''lui'',App.getProperty(''dbURL''),''example'')'),
  ('ID', 'CAPTION', 'Id'), ('ID', 'DATA_TYPE', 'NUMBER'), ('ID', 'CHANGING', 'N'), ('ID', 'DEFINITION', '{SQL:select coalesce(max(id), 0) + 1 from item}'),
  ('NAME', 'CAPTION', 'ENG:Name;RUS:Название;'), ('NAME', 'OPTIONAL', 'N'),
  ('QTY', 'CAPTION', 'ENG:Quantity;RUS:Количество;'), ('QTY', 'DATA_TYPE', 'NUMBER'), ('QTY', 'DEFINITION', '0'),
  ('PRICE', 'CAPTION', 'ENG:Price;RUS:Цена;'), ('PRICE', 'DATA_TYPE', 'NUMBER'), ('PRICE', 'DEFINITION', '0'),
  ('SOLD', 'CAPTION', 'ENG:Sold;RUS:Продано;'), ('SOLD', 'DATA_TYPE', 'DATE'),
  ('NOTE', 'CAPTION', 'ENG:Note;RUS:Примечание;'),
  ('SAVE', 'PROMPT', 'ENG:Save;RUS:Сохранить;'), ('SAVE', 'BUTTON', 'ENG:Save;RUS:Сохранить;'), ('SAVE', 'ROLE', 'DBLCLICK'),
  ('SAVE', 'VERIFICATION', 'Y'), ('SAVE', 'AFTER', 'EXIT'), ('SAVE', 'PROC_FINALLY', 'SQL:{FormProperty:COMMIT}'),
  ('SAVE', 'PROC_INITIALLY', 'SQL:insert into item (id, name, qty, price, sold, note) values ({F2SQL:ID}, {F2SQL:NAME}, {F2SQL:QTY}, {F2SQL:PRICE}, {F2SQL:SOLD}, {F2SQL:NOTE})
 on conflict (id) do update set name = excluded.name, qty = excluded.qty, price = excluded.price, sold = excluded.sold, note = excluded.note'),
  ('CANCEL', 'PROMPT', 'ENG:Cancel;RUS:Отмена;'), ('CANCEL', 'BUTTON', 'ENG:Cancel;RUS:Отмена;'), ('CANCEL', 'ROLE', 'CLOSE'),
  ('CANCEL', 'AFTER', 'CANCEL')) x(e, p, v);

-- EX_ITEMS opens EX_ITEM: EDIT on the current row (double click, Enter), ADD a new row (Insert, F6); the child commits
INSERT INTO lui_t_element (app_code, form_code, code, name, etype, seq, element_code) VALUES
  ('EXAMPLE', 'EX_ITEMS', 'EDIT', 'EDIT', 'ACTION', 31, NULL);
INSERT INTO lui_t_value (app_code, form_code, config_code, element_code, property_code, value, is_multilang)
SELECT 'EXAMPLE', 'EX_ITEMS', 'DEFAULT', e, p, v, CASE WHEN v LIKE 'ENG:%' THEN 'Y' ELSE 'N' END FROM (VALUES
  ('EDIT', 'PROMPT', 'ENG:Edit;RUS:Изменить;'), ('EDIT', 'ROLE', 'DBLCLICK'), ('EDIT', 'COMMAND_TYPE', 'BLANK'),
  ('EDIT', 'COMMAND', 'EX_ITEM(CONNECTION$:EXS;ITEM_ID:{F:ID};)'), ('EDIT', 'CHILD_COMMIT', 'Y'), ('EDIT', 'AFTER', 'CURRENT')) x(e, p, v);

-- == Tree and menu forms ==

-- == Chart forms ==

-- == Sessions, rights, language, messages, errors ==

-- == Long operations and integration ==
-- EX_ITEMS: MARK raises the price of each checked row under the progress bar; RESTOCK and IMPORT run the tasks EX_RESTOCK and
-- EX_IMPORT through EX_TASK_RUN (FORM2RUN_SYNC_TASK); the add-on NOTES opens EX_ADDON with the keys of the current row
INSERT INTO lui_t_application_property (app_code, code, value, def_value, in_memory) VALUES ('EXAMPLE', 'FORM2RUN_SYNC_TASK', 'EX_TASK_RUN', '', 'Y');
INSERT INTO lui_t_element (app_code, form_code, code, name, etype, seq, element_code) VALUES
  ('EXAMPLE', 'EX_ITEMS', 'MARK', 'MARK', 'ACTION', 41, NULL), ('EXAMPLE', 'EX_ITEMS', 'RESTOCK', 'RESTOCK', 'ACTION', 42, NULL),
  ('EXAMPLE', 'EX_ITEMS', 'IMPORT', 'IMPORT', 'ACTION', 43, NULL);
INSERT INTO lui_t_value (app_code, form_code, config_code, element_code, property_code, value, is_multilang)
SELECT 'EXAMPLE', 'EX_ITEMS', 'DEFAULT', e, p, v, CASE WHEN v LIKE 'ENG:%' THEN 'Y' ELSE 'N' END FROM (VALUES
  ('MARK', 'PROMPT', 'ENG:Raise the price;RUS:Поднять цену;'), ('MARK', 'APPLY_TO', 'PROGRESS'),
  ('MARK', 'PROC_INITIALLY', 'SQL:update item set price=price+1 where id={F:ID}'),
  ('RESTOCK', 'PROMPT', 'ENG:Restock;RUS:Пополнить;'), ('RESTOCK', 'COMMAND_TYPE', 'TASK'), ('RESTOCK', 'COMMAND', 'EX_RESTOCK(QTY_ADD:100;CONNECTION$:EX;)'),
  ('IMPORT', 'PROMPT', 'ENG:Import items.csv;RUS:Загрузить items.csv;'), ('IMPORT', 'COMMAND_TYPE', 'TASK'),
  ('IMPORT', 'COMMAND', 'EX_IMPORT(FILE:{ApplicationProperty:AppFilePath}items.csv;CONNECTION$:EX;)')) x(e, p, v);
INSERT INTO lui_t_addon (app_code, code, form_code, config_code, icon, name, description) VALUES
  ('EXAMPLE', 'NOTES', 'EX_ADDON', 'DEFAULT', 'note', 'ENG:Notes;RUS:Заметки;', 'ENG:Notes of the item;RUS:Заметки о товаре;');
INSERT INTO lui_t_addon2form (app_code, addon_code, form_code, config_code, formtype_code, keys, title, list_is_toolbar) VALUES
  ('EXAMPLE', 'NOTES', 'EX_ITEMS', 'DEFAULT', 'BLANK', '["ID"]', 'Notes', 'Y');
INSERT INTO lui_t_dtdbc (app_code, code, name) VALUES ('EXAMPLE', 'EX', 'ENG:Example data;RUS:Данные примера;');

-- Tasks: their programs in the TASK forms, run by the ON_LOAD of the BLANK EX_TASK_RUN on the task form loaded with the PARAMs it gets
-- (a PARAM of the task form comes as <code>$) and on its CONNECTION$
INSERT INTO lui_t_form (app_code, code, formtype_code) VALUES ('EXAMPLE', 'EX_RESTOCK', 'TASK'), ('EXAMPLE', 'EX_IMPORT', 'TASK'),
  ('EXAMPLE', 'EX_TASK_RUN', 'BLANK'), ('EXAMPLE', 'EX_ADDON', 'BLANK'), ('EXAMPLE', 'EX_TOOLS', 'BLANK'), ('EXAMPLE', 'EX_ECHO', 'HOST');
INSERT INTO lui_t_config (app_code, form_code, code, name)
SELECT 'EXAMPLE', f, 'DEFAULT', 'ENG:Default;RUS:По умолчанию;' FROM unnest(ARRAY['EX_RESTOCK', 'EX_IMPORT', 'EX_TASK_RUN', 'EX_ADDON', 'EX_TOOLS', 'EX_ECHO']) f;
INSERT INTO lui_t_element (app_code, form_code, code, name, etype, seq, element_code) VALUES
  ('EXAMPLE', 'EX_TASK_RUN', 'TASK', 'ENG:Task;RUS:Задание;', 'ITEM', 1, NULL), ('EXAMPLE', 'EX_ADDON', 'KEYS', 'ENG:Keys;RUS:Ключи;', 'ITEM', 1, NULL),
  ('EXAMPLE', 'EX_TOOLS', 'ITEMS', 'ENG:Items;RUS:Товаров;', 'ITEM', 1, NULL), ('EXAMPLE', 'EX_TOOLS', 'QUERY', 'ENG:Query;RUS:Запрос;', 'ITEM', 2, NULL),
  ('EXAMPLE', 'EX_TOOLS', 'ECHO', 'ECHO', 'ACTION', 11, NULL), ('EXAMPLE', 'EX_TOOLS', 'SITE', 'SITE', 'ACTION', 12, NULL),
  ('EXAMPLE', 'EX_TOOLS', 'LUI', 'LUI', 'ACTION', 13, NULL), ('EXAMPLE', 'EX_TOOLS', 'TICK', 'TICK', 'ACTION', 14, NULL),
  ('EXAMPLE', 'EX_ECHO', 'WORD', 'WORD', 'PARAM', 1, NULL), ('EXAMPLE', 'EX_RESTOCK', 'QTY_ADD', 'QTY_ADD', 'PARAM', 1, NULL),
  ('EXAMPLE', 'EX_IMPORT', 'FILE', 'FILE', 'PARAM', 1, NULL);
INSERT INTO lui_t_value (app_code, form_code, config_code, element_code, property_code, value, is_multilang)
SELECT 'EXAMPLE', f, 'DEFAULT', e, p, v, CASE WHEN v LIKE 'ENG:%' THEN 'Y' ELSE 'N' END FROM (VALUES
  ('EX_RESTOCK', NULL, 'HEADER', 'ENG:Restock;RUS:Пополнение;'), ('EX_RESTOCK', NULL, 'TASK_PRG_BEGIN', 'SQL:update item set note=''restock'' where qty<5'),
  ('EX_RESTOCK', NULL, 'TASK_QUERY', 'select id from item where qty<5 order by id'),
  ('EX_RESTOCK', NULL, 'TASK_PRG_ROW', 'SQL:update item set qty=qty+{Param:QTY_ADD} where id={FormProperty:QC id}'),
  ('EX_RESTOCK', NULL, 'TASK_PRG_END', 'SQL:update item set note=note||'' done'' where note=''restock'''),
  ('EX_IMPORT', NULL, 'HEADER', 'ENG:Import;RUS:Загрузка;'), ('EX_IMPORT', NULL, 'TASK_QUERY', 'FILE:{Param:FILE};CHARSET:UTF-8;'),
  ('EX_IMPORT', NULL, 'TASK_PRG_ROW', 'SQL:insert into item (id, name, qty, price) select split_part(r, '','', 1)::int, split_part(r, '','', 2),
 split_part(r, '','', 3)::int, split_part(r, '','', 4)::numeric from (select ''{FormProperty:FileRecord}''::text r) x'),
  ('EX_TASK_RUN', NULL, 'HEADER', 'ENG:Task;RUS:Задание;'), ('EX_TASK_RUN', 'TASK', 'CAPTION', 'ENG:Task;RUS:Задание;'),
  ('EX_TASK_RUN', 'TASK', 'DEFINITION', '{Param:P_TASKCODE}'), ('EX_TASK_RUN', 'TASK', 'CHANGING', 'N'),
  ('EX_TASK_RUN', NULL, 'ON_LOAD', 'JS:(function(){var f=App.forms.get(''{Property:FormID}''), t=App.addForm(null,''{Param:P_TASKCODE}'',''TASK''), i=t.getFormID(), p='''';
 f.elements.values().forEach(function(e){if (e.getType()==''PARAM'') p+=e.getCode().replace(/\$$/,'''')+'':''+e.getValue()+'';''});
 t.setProperty(''ConfigCode'',''DEFAULT''); t.load(null,p); t.addProperty(''Connection'',f.getProperty(''Connection'')); App.setVal(''FormID'',f.getFormID());
 new Packages.selveren.LuiTask(t).procQueryRows(i+''.Form.TASK_PRG_BEGIN'',i+''.Form.TASK_QUERY'',i+''.Form.TASK_PRG_ROW'',i+''.Form.TASK_PRG_ROW_EX'',
  i+''.Form.TASK_PRG_END'',''Y'',i+''.Form.HEADER'',i+''.Form.TASK_BAR_PCT_TEXT'',i+''.Form.TASK_BAR_WRK_TEXT'');
 App.forms.remove(i)})()'),
  ('EX_ADDON', NULL, 'HEADER', '{Param:P_TITLE}'), ('EX_ADDON', 'KEYS', 'CAPTION', 'ENG:Keys;RUS:Ключи;'),
  ('EX_ADDON', 'KEYS', 'DEFINITION', '{Param:P_KEYS}'), ('EX_ADDON', 'KEYS', 'CHANGING', 'N'),
  ('EX_ECHO', NULL, 'HEADER', 'ENG:Echo;RUS:Эхо;'), ('EX_ECHO', NULL, 'COMMAND_TEXT', 'sh -c "pwd > out.txt; echo {F:WORD} >> out.txt"'),
  ('EX_ECHO', NULL, 'COMMAND_WRKDIR', '{ApplicationProperty:TmpDir}'),
  ('EX_ECHO', NULL, 'COMMAND_RESULT', '{JS:java.nio.file.Files.readString(java.nio.file.Path.of(''{P:COMMAND_WRKDIR}'', ''out.txt'')).trim()}'),
  -- EX_TOOLS: opened first with INITIAL_FORM:EX_TOOLS; in the Open Params; its query on the session connection EXP (mode P)
  ('EX_TOOLS', NULL, 'HEADER', 'ENG:Tools;RUS:Инструменты;'), ('EX_TOOLS', NULL, 'QUERY_TEXT', '(EXP)select count(*) items from item'),
  ('EX_TOOLS', NULL, 'ON_LOAD', 'JS:if (!App.userDbConnections.containsKey(''EX'')) App.addUserDbConnection(''EX'',''Example'',''C'',''lui'',''lui'',App.getProperty(''dbURL''),''example'');
if (!App.userDbConnections.containsKey(''EXP'')) App.addUserDbConnection(''EXP'',''Example session'',''P'',''lui'',''lui'',App.getProperty(''dbURL''),''example'')'),
  ('EX_TOOLS', 'ITEMS', 'CAPTION', 'ENG:Items;RUS:Товаров;'), ('EX_TOOLS', 'ITEMS', 'DATA_TYPE', 'NUMBER'), ('EX_TOOLS', 'ITEMS', 'CHANGING', 'N'),
  ('EX_TOOLS', 'QUERY', 'CAPTION', 'ENG:Query;RUS:Запрос;'),
  ('EX_TOOLS', 'ECHO', 'PROMPT', 'ENG:Echo;RUS:Эхо;'), ('EX_TOOLS', 'ECHO', 'COMMAND_TYPE', 'HOST'), ('EX_TOOLS', 'ECHO', 'COMMAND', 'EX_ECHO(WORD:hello;)'),
  ('EX_TOOLS', 'SITE', 'PROMPT', 'ENG:Web site;RUS:Сайт;'), ('EX_TOOLS', 'SITE', 'COMMAND_TYPE', 'URL'),
  ('EX_TOOLS', 'SITE', 'COMMAND', 'https://example.org/items(Target:_blank;count:{F:ITEMS};)'),
  ('EX_TOOLS', 'LUI', 'PROMPT', 'ENG:LUI in Russian;RUS:LUI по-русски;'), ('EX_TOOLS', 'LUI', 'COMMAND_TYPE', 'APPLICATION'),
  ('EX_TOOLS', 'LUI', 'COMMAND', 'LUI(Lang:RUS;)'), ('EX_TOOLS', 'TICK', 'ROLE', 'TIME'),
  ('EX_TOOLS', 'TICK', 'PROC_INITIALLY', 'JS:App.setProperty(''Ticks'', String(Number(App.getProperty(''Ticks''))+1))')) x(f, e, p, v);

-- EX_SOLD: asynchronous task (status WAIT enables it), daily at 02:00: dates the unsold items on its own connection
-- (db_password: lui encrypted with the server's key)
INSERT INTO lui_t_task (app_code, code, name, frequency, run_time, started_by, main_query, action_for_row, progress_bar_title, db_url, db_mode,
  db_username, db_password, db_schema) VALUES ('EXAMPLE', 'EX_SOLD', 'Date the unsold items', 'DAILY', '02:00', 'lui',
  'select id from item where sold is null order by id', 'SQL:update item set sold=current_date where id={FormProperty:QC id}', 'Dating',
  'jdbc:postgresql://localhost:'||coalesce(inet_server_port(), 5432)||'/'||current_database(), 'C', 'lui', '/hjzAC9rFTQ=', 'example');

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
-- SAVE writes the row and runs the form's COMMIT statement (from CHILD_COMMIT of the calling action); NAMES edits the
-- languages of the name in the child EX_NAMES, whose CANCEL rolls its changes back
INSERT INTO lui_t_form (app_code, code, formtype_code) VALUES ('EXAMPLE', 'EX_ITEM', 'BLANK'), ('EXAMPLE', 'EX_NAMES', 'BLANK'),
  ('EXAMPLE', 'EX_BROWSE', 'LIST'), ('EXAMPLE', 'EX_NOT_NEGATIVE', 'VERIFIER');
INSERT INTO lui_t_config (app_code, form_code, code, name)
SELECT 'EXAMPLE', f, 'DEFAULT', 'ENG:Default;RUS:По умолчанию;' FROM unnest(ARRAY['EX_ITEM', 'EX_NAMES', 'EX_BROWSE', 'EX_NOT_NEGATIVE']) f;
INSERT INTO lui_t_element (app_code, form_code, code, name, etype, seq, element_code)
SELECT 'EXAMPLE', f, c, c, t, row_number() OVER (), e FROM (VALUES ('EX_ITEM', 'ID', 'ITEM', NULL), ('EX_ITEM', 'NAME', 'ITEM', NULL),
  ('EX_ITEM', 'QTY', 'ITEM', NULL), ('EX_ITEM', 'PRICE', 'ITEM', NULL), ('EX_ITEM', 'SOLD', 'ITEM', NULL), ('EX_ITEM', 'NOTE', 'ITEM', NULL),
  ('EX_ITEM', 'SAVE', 'ACTION', NULL), ('EX_ITEM', 'CANCEL', 'ACTION', NULL), ('EX_ITEM', 'DELETE', 'ACTION', NULL),
  ('EX_ITEM', 'DUPLICATE', 'ACTION', NULL), ('EX_ITEM', 'NAMES', 'ACTION', NULL), ('EX_ITEM', 'NAME_MATCH', 'ACTION', 'NAME'),
  ('EX_ITEM', 'NOTE_F9', 'ACTION', 'NOTE'),
  ('EX_NAMES', 'ID', 'ITEM', NULL), ('EX_NAMES', 'NAME', 'ITEM', NULL), ('EX_NAMES', 'OK', 'ACTION', NULL), ('EX_NAMES', 'APPLY', 'ACTION', NULL),
  ('EX_NAMES', 'CANCEL', 'ACTION', NULL),
  ('EX_BROWSE', 'ID', 'ITEM', NULL), ('EX_BROWSE', 'NAME', 'ITEM', NULL), ('EX_BROWSE', 'DETAIL', 'ACTION', NULL),
  ('EX_ITEMS', 'EDIT', 'ACTION', NULL), ('EX_ITEMS', 'ADD', 'ACTION', NULL), ('EX_ITEMS', 'DELETE', 'ACTION', NULL),
  ('EX_ITEMS', 'EDIT_LOCKED', 'ACTION', NULL), ('EX_ITEMS', 'BROWSE', 'ACTION', NULL)) x(f, c, t, e);
INSERT INTO lui_t_value (app_code, form_code, config_code, element_code, property_code, value, is_multilang)
SELECT 'EXAMPLE', f, 'DEFAULT', e, p, v, CASE WHEN v LIKE 'ENG:%' THEN 'Y' ELSE 'N' END FROM (VALUES
  ('EX_ITEM', NULL, 'HEADER', 'ENG:Item;RUS:Товар;'), ('EX_ITEM', NULL, 'QUERY_TEXT', 'select * from item where id={F2SQL:ITEM_ID}'),
  ('EX_ITEM', NULL, 'ON_LOAD', 'JS:if (!App.userDbConnections.containsKey(''EXS'')) App.addUserDbConnection(''EXS'',''Example transactions'',''S'',''lui'',''lui'',App.getProperty(''dbURL''),''example'')'),
  ('EX_ITEM', 'ID', 'CAPTION', 'Id'), ('EX_ITEM', 'ID', 'DATA_TYPE', 'NUMBER'), ('EX_ITEM', 'ID', 'CHANGING', 'N'),
  ('EX_ITEM', 'ID', 'DEFINITION', '{SQL:select coalesce(max(id), 0) + 1 from item}'),
  ('EX_ITEM', 'NAME', 'CAPTION', 'ENG:Name;RUS:Название;'), ('EX_ITEM', 'NAME', 'OPTIONAL', 'N'), ('EX_ITEM', 'NAME', 'FORMAT', 'NAME'),
  ('EX_ITEM', 'NAME', 'LIVESEARCH', 'select name from item where name like {F2SQL:NAME}||''%'' order by 1'),
  ('EX_ITEM', 'QTY', 'CAPTION', 'ENG:Quantity;RUS:Количество;'), ('EX_ITEM', 'QTY', 'DATA_TYPE', 'NUMBER'), ('EX_ITEM', 'QTY', 'DEFINITION', '0'),
  ('EX_ITEM', 'QTY', 'VERIFIER', 'EX_NOT_NEGATIVE'),
  ('EX_ITEM', 'PRICE', 'CAPTION', 'ENG:Price;RUS:Цена;'), ('EX_ITEM', 'PRICE', 'DATA_TYPE', 'NUMBER'), ('EX_ITEM', 'PRICE', 'DEFINITION', '0'),
  ('EX_ITEM', 'SOLD', 'CAPTION', 'ENG:Sold;RUS:Продано;'), ('EX_ITEM', 'SOLD', 'DATA_TYPE', 'DATE'),
  ('EX_ITEM', 'NOTE', 'CAPTION', 'ENG:Note;RUS:Примечание;'), ('EX_ITEM', 'NOTE', 'CHANGING', 'C'),
  ('EX_ITEM', 'NOTE', 'VARIANTS', 'LOVD:fresh:Fresh;green:Green;rare:Rare;red:Red;sour:Sour;sweet:Sweet;'),
  ('EX_ITEM', 'SAVE', 'PROMPT', 'ENG:Save;RUS:Сохранить;'), ('EX_ITEM', 'SAVE', 'BUTTON', 'ENG:Save;RUS:Сохранить;'), ('EX_ITEM', 'SAVE', 'ROLE', 'DBLCLICK'),
  ('EX_ITEM', 'SAVE', 'VERIFICATION', 'Y'), ('EX_ITEM', 'SAVE', 'AFTER', 'EXIT'), ('EX_ITEM', 'SAVE', 'PROC_FINALLY', 'SQL:{FormProperty:COMMIT}'),
  ('EX_ITEM', 'SAVE', 'PROC_INITIALLY', 'SQL:insert into item (id, name, qty, price, sold, note) values ({F2SQL:ID}, {F2SQL:NAME}, {F2SQL:QTY}, {F2SQL:PRICE}, {F2SQL:SOLD}, {F2SQL:NOTE})
 on conflict (id) do update set name = excluded.name, qty = excluded.qty, price = excluded.price, sold = excluded.sold, note = excluded.note'),
  ('EX_ITEM', 'CANCEL', 'PROMPT', 'ENG:Cancel;RUS:Отмена;'), ('EX_ITEM', 'CANCEL', 'BUTTON', 'ENG:Cancel;RUS:Отмена;'), ('EX_ITEM', 'CANCEL', 'ROLE', 'CLOSE'),
  ('EX_ITEM', 'CANCEL', 'AFTER', 'CANCEL'), ('EX_ITEM', 'CANCEL', 'PROC_FINALLY', 'SQL:rollback'),
  ('EX_ITEM', 'DELETE', 'PROMPT', 'ENG:Delete;RUS:Удалить;'), ('EX_ITEM', 'DELETE', 'ROLE', 'DELETE'), ('EX_ITEM', 'DELETE', 'AFTER', 'EXIT'),
  ('EX_ITEM', 'DELETE', 'QUESTION', 'ENG:Delete the item?;RUS:Удалить товар?;'), ('EX_ITEM', 'DELETE', 'PROC_INITIALLY', 'SQL:delete from item where id={F:ID}'),
  ('EX_ITEM', 'DELETE', 'PROC_FINALLY', 'SQL:{FormProperty:COMMIT}'),
  ('EX_ITEM', 'DUPLICATE', 'PROMPT', 'ENG:Copy the last item;RUS:Копировать последний товар;'), ('EX_ITEM', 'DUPLICATE', 'ROLE', 'DUPLICATE'),
  ('EX_ITEM', 'DUPLICATE', 'PROC_INITIALLY', 'JS:App.getForm().duplicate()'),
  ('EX_ITEM', 'NAMES', 'PROMPT', 'ENG:Names;RUS:Названия;'), ('EX_ITEM', 'NAMES', 'BUTTON', 'ENG:Names;RUS:Названия;'), ('EX_ITEM', 'NAMES', 'COMMAND_TYPE', 'BLANK'),
  ('EX_ITEM', 'NAMES', 'COMMAND', 'EX_NAMES(CONNECTION$:EXS;ITEM_ID:{F:ID};)'), ('EX_ITEM', 'NAMES', 'AFTER', 'REFRESH'),
  ('EX_ITEM', 'NAME_MATCH', 'PROMPT', 'ENG:To the quantity;RUS:К количеству;'), ('EX_ITEM', 'NAME_MATCH', 'ROLE', 'MATCH'),
  ('EX_ITEM', 'NAME_MATCH', 'PROC_INITIALLY', 'JS:App.getForm().setField(''QTY'')'),
  ('EX_ITEM', 'NOTE_F9', 'PROMPT', 'ENG:Rare;RUS:Редкий;'), ('EX_ITEM', 'NOTE_F9', 'ROLE', 'F9'), ('EX_ITEM', 'NOTE_F9', 'PROC_INITIALLY', 'JS:NOTE=''rare'''),
  ('EX_NAMES', NULL, 'HEADER', 'ENG:Names;RUS:Названия;'), ('EX_NAMES', NULL, 'QUERY_TEXT', 'select id, name from item where id={F2SQL:ITEM_ID}'),
  ('EX_NAMES', 'ID', 'CAPTION', 'ENG:Item;RUS:Товар;'), ('EX_NAMES', 'ID', 'CHANGING', 'N'), ('EX_NAMES', 'ID', 'VARIANTS', 'select id, ''No. ''||id||'' ''||name from item'),
  ('EX_NAMES', 'NAME', 'CAPTION', 'ENG:Name;RUS:Название;'), ('EX_NAMES', 'NAME', 'DATA_TYPE', 'NLSTEXT'),
  ('EX_NAMES', 'OK', 'PROMPT', 'OK'), ('EX_NAMES', 'OK', 'BUTTON', 'OK'), ('EX_NAMES', 'OK', 'AFTER', 'EXIT'),
  ('EX_NAMES', 'OK', 'PROC_INITIALLY', 'SQL:update item set name={F2SQL:NAME} where id={F:ID}'),
  ('EX_NAMES', 'APPLY', 'PROMPT', 'ENG:Apply;RUS:Применить;'), ('EX_NAMES', 'APPLY', 'BUTTON', 'ENG:Apply;RUS:Применить;'),
  ('EX_NAMES', 'APPLY', 'PROC_INITIALLY', 'SQL:update item set name={F2SQL:NAME} where id={F:ID}'),
  ('EX_NAMES', 'CANCEL', 'PROMPT', 'ENG:Cancel;RUS:Отмена;'), ('EX_NAMES', 'CANCEL', 'ROLE', 'CLOSE'), ('EX_NAMES', 'CANCEL', 'AFTER', 'CANCEL'),
  ('EX_BROWSE', NULL, 'HEADER', 'ENG:Browse;RUS:Просмотр;'), ('EX_BROWSE', NULL, 'QUERY_TEXT', 'select * from item'),
  ('EX_BROWSE', 'ID', 'CAPTION', 'Id'), ('EX_BROWSE', 'ID', 'DEFINITION', 'id'), ('EX_BROWSE', 'ID', 'DATA_TYPE', 'NUMBER'),
  ('EX_BROWSE', 'ID', 'FOR_UNIQUE_KEY', 'Y'), ('EX_BROWSE', 'ID', 'SORT', '1'),
  ('EX_BROWSE', 'NAME', 'CAPTION', 'ENG:Name;RUS:Название;'), ('EX_BROWSE', 'NAME', 'DEFINITION', 'name'),
  ('EX_BROWSE', 'DETAIL', 'PROMPT', 'ENG:Item;RUS:Товар;'), ('EX_BROWSE', 'DETAIL', 'ROLE', 'AUTO'), ('EX_BROWSE', 'DETAIL', 'COMMAND_TYPE', 'BLANK'),
  ('EX_BROWSE', 'DETAIL', 'COMMAND', 'EXAMPLE.EX_ITEM(CONNECTION$:EXS;ITEM_ID:{F:ID};)'), ('EX_BROWSE', 'DETAIL', 'CHILD_COMMIT', 'Y'),
  ('EX_NOT_NEGATIVE', NULL, 'VERIFIER_PRG', 'fieldVerify.EX_NOT_NEGATIVE=function(v){return !/^-/.test(v)};'),
  ('EX_NOT_NEGATIVE', NULL, 'VERIFIER_SRV_PRG', '{JS:''{P:Value}''.charAt(0)==''-''?''EX-00001'':''''}'),
  -- EX_ITEMS opens EX_ITEM: EDIT on the current row (double click, Enter), ADD a new row (Insert, F6), EDIT_LOCKED after locking
  -- the row; DELETE locks and asks; BROWSE opens EX_BROWSE, whose current row shows in its AUTO detail EX_ITEM
  ('EX_ITEMS', 'EDIT', 'PROMPT', 'ENG:Edit;RUS:Изменить;'), ('EX_ITEMS', 'EDIT', 'ROLE', 'DBLCLICK'), ('EX_ITEMS', 'EDIT', 'COMMAND_TYPE', 'BLANK'),
  ('EX_ITEMS', 'EDIT', 'COMMAND', 'EX_ITEM(CONNECTION$:EXS;ITEM_ID:{F:ID};)'), ('EX_ITEMS', 'EDIT', 'CHILD_COMMIT', 'Y'), ('EX_ITEMS', 'EDIT', 'AFTER', 'CURRENT'),
  ('EX_ITEMS', 'ADD', 'PROMPT', 'ENG:Add;RUS:Добавить;'), ('EX_ITEMS', 'ADD', 'ROLE', 'ADD'), ('EX_ITEMS', 'ADD', 'COMMAND_TYPE', 'BLANK'),
  ('EX_ITEMS', 'ADD', 'COMMAND', 'EX_ITEM(CONNECTION$:EXS;ITEM_ID:;)'), ('EX_ITEMS', 'ADD', 'CHILD_COMMIT', 'Y'), ('EX_ITEMS', 'ADD', 'AFTER', 'ALL'),
  ('EX_ITEMS', 'DELETE', 'PROMPT', 'ENG:Delete;RUS:Удалить;'), ('EX_ITEMS', 'DELETE', 'ROLE', 'DELETE'), ('EX_ITEMS', 'DELETE', 'ACTIVE', 'EXIST'),
  ('EX_ITEMS', 'DELETE', 'LOCK', 'Y'), ('EX_ITEMS', 'DELETE', 'QUESTION', 'ENG:Delete the item?;RUS:Удалить товар?;'),
  ('EX_ITEMS', 'DELETE', 'PROC_INITIALLY', 'SQL:delete from item where id={F:ID}'), ('EX_ITEMS', 'DELETE', 'AFTER', 'ALL'),
  ('EX_ITEMS', 'EDIT_LOCKED', 'PROMPT', 'ENG:Edit locked;RUS:Изменить с блокировкой;'), ('EX_ITEMS', 'EDIT_LOCKED', 'ACTIVE', 'EXIST'),
  ('EX_ITEMS', 'EDIT_LOCKED', 'LOCK', 'Y'), ('EX_ITEMS', 'EDIT_LOCKED', 'COMMAND_TYPE', 'BLANK'),
  ('EX_ITEMS', 'EDIT_LOCKED', 'COMMAND', 'EX_ITEM(CONNECTION$:EXS;ITEM_ID:{F:ID};)'), ('EX_ITEMS', 'EDIT_LOCKED', 'CHILD_COMMIT', 'Y'),
  ('EX_ITEMS', 'BROWSE', 'PROMPT', 'ENG:Browse;RUS:Просмотр;'), ('EX_ITEMS', 'BROWSE', 'COMMAND_TYPE', 'LIST'), ('EX_ITEMS', 'BROWSE', 'COMMAND', 'EX_BROWSE')) x(f, e, p, v);
INSERT INTO lui_t_message (app_code, code, severety, message_text) VALUES
  ('EXAMPLE', 'EX-00001', 'E', 'ENG:Field "<p1>" must not be negative;RUS:Поле "<p1>" не может быть отрицательным;');

-- == Tree and menu forms ==
-- EX_MENU: MENU (Open Params INITIAL_FORM:EX_MENU): the folder LISTS holds ITEMS (the grid; a user configuration of EX_ITEMS with
-- menu_appr Y becomes an item under it) and TREE; LOW has an item per row of its DISPLAY SQL: (items short of stock, each opening
-- EX_ITEM); LANG is a context menu item (ROLE RMB) with an item per entry of its DISPLAY JS: (the languages); SYSMENU$HELP is the
-- window's only system menu item, so it runs at once.
-- EX_TREE: LIST metadata opened as TREE: a month node (LEVEL 1) over the items sold in it (LEVEL 2), 8 rows a portion; an item
-- expands into CHEAPER and DEARER, each a child tree of EX_PRICES; EDIT on double click; the system menu items of every group.
INSERT INTO lui_t_form (app_code, code, formtype_code) VALUES ('EXAMPLE', 'EX_MENU', 'MENU'), ('EXAMPLE', 'EX_TREE', 'LIST'),
  ('EXAMPLE', 'EX_PRICES', 'LIST');
INSERT INTO lui_t_config (app_code, form_code, code, name)
SELECT 'EXAMPLE', f, 'DEFAULT', 'ENG:Default;RUS:По умолчанию;' FROM unnest(ARRAY['EX_MENU', 'EX_TREE', 'EX_PRICES']) f;
INSERT INTO lui_t_element (app_code, form_code, code, name, etype, seq, element_code)
SELECT 'EXAMPLE', f, c, c, CASE WHEN c IN ('MONTH', 'ID', 'NAME', 'PRICE', 'LEVEL') THEN 'ITEM' ELSE 'ACTION' END, row_number() OVER (), p FROM (VALUES
  ('EX_MENU', 'LISTS', NULL), ('EX_MENU', 'ITEMS', 'LISTS'), ('EX_MENU', 'TREE', 'LISTS'), ('EX_MENU', 'LOW', NULL), ('EX_MENU', 'LANG', NULL),
  ('EX_MENU', 'SYSMENU$HELP', NULL), ('EX_TREE', 'MONTH', NULL), ('EX_TREE', 'ID', NULL), ('EX_TREE', 'NAME', NULL), ('EX_TREE', 'PRICE', NULL),
  ('EX_TREE', 'LEVEL', NULL), ('EX_TREE', 'EDIT', NULL), ('EX_TREE', 'CHEAPER', NULL), ('EX_TREE', 'DEARER', NULL),
  ('EX_TREE', 'SYSMENU$EXECUTEQUERY', NULL), ('EX_TREE', 'SYSMENU$FULLPATH', NULL), ('EX_TREE', 'SYSMENU$CHOOSELANGUAGE', NULL),
  ('EX_TREE', 'SYSMENU$GETSTAT', NULL), ('EX_TREE', 'SYSMENU$ABOUT', NULL), ('EX_TREE', 'SYSMENU$ITEMS', NULL),
  ('EX_PRICES', 'ID', NULL), ('EX_PRICES', 'NAME', NULL), ('EX_PRICES', 'PRICE', NULL)) x(f, c, p);
INSERT INTO lui_t_value (app_code, form_code, config_code, element_code, property_code, value, is_multilang)
SELECT 'EXAMPLE', f, 'DEFAULT', e, p, v, CASE WHEN v LIKE 'ENG:%' THEN 'Y' ELSE 'N' END FROM (VALUES
  ('EX_MENU', NULL, 'HEADER', 'ENG:Example;RUS:Пример;'),
  ('EX_MENU', NULL, 'ON_LOAD', 'JS:if (!App.userDbConnections.containsKey(''EX'')) App.addUserDbConnection(''EX'',''Example'',''C'',''lui'',''lui'',App.getProperty(''dbURL''),''example'')'),
  ('EX_MENU', 'LISTS', 'PROMPT', 'ENG:Lists;RUS:Списки;'), ('EX_MENU', 'ITEMS', 'PROMPT', 'ENG:Items;RUS:Товары;'),
  ('EX_MENU', 'ITEMS', 'COMMAND_TYPE', 'LIST'), ('EX_MENU', 'ITEMS', 'COMMAND', 'EX_ITEMS'),
  ('EX_MENU', 'TREE', 'PROMPT', 'ENG:Items by month;RUS:Товары по месяцам;'), ('EX_MENU', 'TREE', 'COMMAND_TYPE', 'TREE'), ('EX_MENU', 'TREE', 'COMMAND', 'EX_TREE'),
  ('EX_MENU', 'LOW', 'DISPLAY', 'SQL:select name "PROMPT", id "ITEM_ID" from item where qty <= 5 order by id'), ('EX_MENU', 'LOW', 'COMMAND_TYPE', 'BLANK'),
  ('EX_MENU', 'LOW', 'COMMAND', 'EX_ITEM(CONNECTION$:EXS;ITEM_ID:{P:ITEM_ID};)'), ('EX_MENU', 'LOW', 'CHILD_COMMIT', 'Y'),
  ('EX_MENU', 'LANG', 'ROLE', 'RMB'), ('EX_MENU', 'LANG', 'DISPLAY', 'JS:[{PROMPT:''English'', LANG:''ENG''}, {PROMPT:''Русский'', LANG:''RUS''}]'),
  ('EX_MENU', 'LANG', 'PROC_INITIALLY', 'JS:App.setCurrentLANG(''{P:LANG}''); App.getForm().changeConfig(''0'')'),
  ('EX_MENU', 'SYSMENU$HELP', 'PROMPT', 'ENG:Help;RUS:Справка;'), ('EX_MENU', 'SYSMENU$HELP', 'PROC_INITIALLY', 'Help:{FormProperty:HEADER}'),
  ('EX_TREE', NULL, 'HEADER', 'ENG:Items by month;RUS:Товары по месяцам;'), ('EX_TREE', NULL, 'PORTION', '8'),
  ('EX_TREE', NULL, 'QUERY_TEXT', 'select * from (select coalesce(to_char(sold, ''YYYY-MM''), ''-'') m, id, name, price from item
 union select coalesce(to_char(sold, ''YYYY-MM''), ''-''), null, null, null from item) t'),
  ('EX_TREE', NULL, 'NODE_TEXT', '{F:NAME}'), ('EX_TREE', NULL, 'NODE_ICON', '{JS:''{F:LEVEL}''==''1''?''folder'':''item''}'),
  ('EX_TREE', NULL, 'NODE_STATE', '{JS:''{F:LEVEL}''==''1''?''Expanded'':''''}'), ('EX_TREE', NULL, 'ADD_INFO', '{F:PRICE}'),
  ('EX_TREE', 'MONTH', 'DEFINITION', 'm'), ('EX_TREE', 'MONTH', 'SORT', '1'),
  ('EX_TREE', 'ID', 'DEFINITION', 'id'), ('EX_TREE', 'ID', 'DATA_TYPE', 'NUMBER'), ('EX_TREE', 'ID', 'FOR_UNIQUE_KEY', 'Y'), ('EX_TREE', 'ID', 'SORT', '02'),
  ('EX_TREE', 'NAME', 'DEFINITION', 'coalesce(name, m)'), ('EX_TREE', 'PRICE', 'DEFINITION', 'price'), ('EX_TREE', 'PRICE', 'DATA_TYPE', 'NUMBER'),
  ('EX_TREE', 'LEVEL', 'DEFINITION', 'case when id is null then 1 else 2 end'),
  ('EX_TREE', 'EDIT', 'PROMPT', 'ENG:Edit;RUS:Изменить;'), ('EX_TREE', 'EDIT', 'ROLE', 'DBLCLICK'), ('EX_TREE', 'EDIT', 'ACTIVE', '{JS:''{F:ID}''?''EXIST'':''N''}'),
  ('EX_TREE', 'EDIT', 'COMMAND_TYPE', 'BLANK'), ('EX_TREE', 'EDIT', 'COMMAND', 'EX_ITEM(CONNECTION$:EXS;ITEM_ID:{F:ID};)'),
  ('EX_TREE', 'EDIT', 'CHILD_COMMIT', 'Y'), ('EX_TREE', 'EDIT', 'AFTER', 'CURRENT'),
  ('EX_TREE', 'CHEAPER', 'PROMPT', 'ENG:Cheaper items;RUS:Дешевле;'), ('EX_TREE', 'CHEAPER', 'ACTIVE', 'EXIST'), ('EX_TREE', 'CHEAPER', 'COMMAND_TYPE', 'LIST'),
  ('EX_TREE', 'CHEAPER', 'COMMAND', 'EX_PRICES(LO:0;HI:{F:PRICE};)'),
  ('EX_TREE', 'DEARER', 'PROMPT', 'ENG:Dearer items;RUS:Дороже;'), ('EX_TREE', 'DEARER', 'ACTIVE', 'EXIST'), ('EX_TREE', 'DEARER', 'COMMAND_TYPE', 'LIST'),
  ('EX_TREE', 'DEARER', 'COMMAND', 'EX_PRICES(LO:{F:PRICE};HI:1e9;)'),
  ('EX_TREE', 'SYSMENU$EXECUTEQUERY', 'PROMPT', 'ENG:Requery;RUS:Перечитать;'), ('EX_TREE', 'SYSMENU$EXECUTEQUERY', 'AFTER', 'ALL'),
  ('EX_TREE', 'SYSMENU$FULLPATH', 'PROMPT', 'ENG:Full path;RUS:Полный путь;'), ('EX_TREE', 'SYSMENU$FULLPATH', 'PROC_INITIALLY', 'Help:{FormProperty:HEADER}'),
  ('EX_TREE', 'SYSMENU$CHOOSELANGUAGE', 'PROMPT', 'ENG:Русский;RUS:English;'),
  ('EX_TREE', 'SYSMENU$CHOOSELANGUAGE', 'PROC_INITIALLY', 'JS:App.setCurrentLANG(App.getProperty(''CURRENT_LANG'')==''ENG''?''RUS'':''ENG''); App.getForm().changeConfig(''0'')'),
  ('EX_TREE', 'SYSMENU$GETSTAT', 'PROMPT', 'ENG:Statistics;RUS:Статистика;'), ('EX_TREE', 'SYSMENU$GETSTAT', 'PROC_INITIALLY', 'Statistic:{FormProperty:HEADER}'),
  ('EX_TREE', 'SYSMENU$ABOUT', 'PROMPT', 'ENG:About;RUS:О программе;'), ('EX_TREE', 'SYSMENU$ABOUT', 'PROC_INITIALLY', 'Help:{ApplicationProperty:AppName}'),
  ('EX_TREE', 'SYSMENU$ITEMS', 'PROMPT', 'ENG:Items;RUS:Товары;'), ('EX_TREE', 'SYSMENU$ITEMS', 'COMMAND_TYPE', 'LIST'), ('EX_TREE', 'SYSMENU$ITEMS', 'COMMAND', 'EX_ITEMS'),
  ('EX_PRICES', NULL, 'HEADER', 'ENG:Items by price;RUS:Товары по цене;'), ('EX_PRICES', NULL, 'NODE_TEXT', '{F:NAME}: {F:PRICE}'),
  ('EX_PRICES', NULL, 'QUERY_TEXT', 'select * from item where price > {F2SQL:LO} and price < {F2SQL:HI}'),
  ('EX_PRICES', 'ID', 'DEFINITION', 'id'), ('EX_PRICES', 'ID', 'DATA_TYPE', 'NUMBER'), ('EX_PRICES', 'ID', 'FOR_UNIQUE_KEY', 'Y'),
  ('EX_PRICES', 'NAME', 'DEFINITION', 'name'), ('EX_PRICES', 'PRICE', 'DEFINITION', 'price'), ('EX_PRICES', 'PRICE', 'DATA_TYPE', 'NUMBER'),
  ('EX_PRICES', 'PRICE', 'SORT', '1')) x(f, e, p, v);

-- EX_ITEMS: TREE on the toolbar (icon tree) opens EX_TREE; the QTY cell button (icon plus) adds one. EX_ITEM: the NOTE field button
-- (icon clear) empties the note.
INSERT INTO lui_t_element (app_code, form_code, code, name, etype, seq, element_code) VALUES
  ('EXAMPLE', 'EX_ITEMS', 'TREE', 'TREE', 'ACTION', 41, NULL), ('EXAMPLE', 'EX_ITEMS', 'QTY_ADD', 'QTY_ADD', 'ACTION', 42, 'QTY'),
  ('EXAMPLE', 'EX_ITEM', 'NOTE_CLEAR', 'NOTE_CLEAR', 'ACTION', 41, 'NOTE');
INSERT INTO lui_t_value (app_code, form_code, config_code, element_code, property_code, value, is_multilang)
SELECT 'EXAMPLE', f, 'DEFAULT', e, p, v, CASE WHEN v LIKE 'ENG:%' THEN 'Y' ELSE 'N' END FROM (VALUES
  ('EX_ITEMS', 'TREE', 'PROMPT', 'ENG:Items by month;RUS:Товары по месяцам;'), ('EX_ITEMS', 'TREE', 'ICON', 'tree'),
  ('EX_ITEMS', 'TREE', 'COMMAND_TYPE', 'TREE'), ('EX_ITEMS', 'TREE', 'COMMAND', 'EX_TREE'),
  ('EX_ITEMS', 'QTY_ADD', 'PROMPT', 'ENG:One more;RUS:Ещё один;'), ('EX_ITEMS', 'QTY_ADD', 'ICON', 'plus'), ('EX_ITEMS', 'QTY_ADD', 'AFTER', 'CURRENT'),
  ('EX_ITEMS', 'QTY_ADD', 'PROC_INITIALLY', 'SQL:update item set qty = qty + 1 where id = {F:ID}'),
  ('EX_ITEM', 'NOTE_CLEAR', 'PROMPT', 'ENG:Clear the note;RUS:Очистить примечание;'), ('EX_ITEM', 'NOTE_CLEAR', 'ICON', 'clear'),
  ('EX_ITEM', 'NOTE_CLEAR', 'PROC_INITIALLY', 'JS:NOTE=''''')) x(f, e, p, v);

-- == Chart forms ==
-- EX_CHART: CHART of example.item through data group 1 (opened with Open Params INITIAL_FORM:EX_CHART;): quantity and turnover
-- by month (level 1); a click on a month drills to its items (level 2), BACK goes back (AFTER=REFRESH); SAVE and REBUILD: saveChart, chartDestroy
INSERT INTO lui_t_dg (id, app_code, name, chart_type) VALUES (1, 'EXAMPLE', 'ENG:Quantity and turnover;RUS:Количество и оборот;', 'bar');
INSERT INTO lui_t_dg_group (dg_id, col_no, level_no, expression) VALUES (1, 1, 1, 'to_char("SOLD",''YYYY-MM'')'), (1, 2, 2, '"NAME"'),
  (1, 3, 3, 'to_char("SOLD",''YYYY-MM'')'), (1, 4, 3, '"NAME"');
INSERT INTO lui_t_dg_agg (dg_id, n, expression) VALUES (1, 1, 'sum("QTY")'), (1, 2, 'sum("QTY"*"PRICE")');
INSERT INTO lui_t_dg_function (dg_id, gora, dbms_type, src_datatype, sql_expression) VALUES (1, 'TO_CHART', 'PG', 'numeric', 'round({COLUMN})');
INSERT INTO lui_t_form (app_code, code, formtype_code) VALUES ('EXAMPLE', 'EX_CHART', 'CHART');
INSERT INTO lui_t_config (app_code, form_code, code, name) VALUES ('EXAMPLE', 'EX_CHART', 'DEFAULT', 'ENG:Default;RUS:По умолчанию;');
INSERT INTO lui_t_element (app_code, form_code, code, name, etype, seq, element_code) VALUES
  ('EXAMPLE', 'EX_CHART', 'LEVEL$', 'LEVEL$', 'PARAM', 1, NULL), ('EXAMPLE', 'EX_CHART', 'MONTH$', 'MONTH$', 'PARAM', 2, NULL),
  ('EXAMPLE', 'EX_CHART', 'NAME', 'ENG:Name;RUS:Название;', 'ITEM', 3, NULL), ('EXAMPLE', 'EX_CHART', 'SOLD', 'ENG:Sold;RUS:Продано;', 'ITEM', 4, NULL),
  ('EXAMPLE', 'EX_CHART', 'MEASURES', 'ENG:Measures;RUS:Показатели;', 'GROUP', 5, NULL),
  ('EXAMPLE', 'EX_CHART', 'QTY', 'ENG:Quantity;RUS:Количество;', 'ITEM', 6, 'MEASURES'), ('EXAMPLE', 'EX_CHART', 'PRICE', 'ENG:Price;RUS:Цена;', 'ITEM', 7, 'MEASURES'),
  ('EXAMPLE', 'EX_CHART', 'DRILL', 'DRILL', 'ACTION', 11, NULL), ('EXAMPLE', 'EX_CHART', 'BACK', 'BACK', 'ACTION', 12, NULL),
  ('EXAMPLE', 'EX_CHART', 'SAVE', 'SAVE', 'ACTION', 21, NULL), ('EXAMPLE', 'EX_CHART', 'REBUILD', 'REBUILD', 'ACTION', 22, NULL);
INSERT INTO lui_t_value (app_code, form_code, config_code, element_code, property_code, value, is_multilang)
SELECT 'EXAMPLE', 'EX_CHART', 'DEFAULT', e, p, v, CASE WHEN v LIKE 'ENG:%' THEN 'Y' ELSE 'N' END FROM (VALUES
  (NULL, 'HEADER', 'ENG:Items by month;RUS:Товары по месяцам;'), (NULL, 'QUERY_TEXT', 'select * from item'),
  (NULL, 'ON_LOAD', 'JS:if (!App.userDbConnections.containsKey(''EX'')) App.addUserDbConnection(''EX'',''Example'',''C'',''lui'',''lui'',App.getProperty(''dbURL''),''example''); App.getForm().setConnectionProperty('''')'),
  (NULL, 'CHART_GENERATOR', 'legend:{},xAxis:{type:''category''},yAxis:{},series:[{type:''bar''},{type:''line''}],'
    'dataset:{source:{SQL:select json_agg(json_build_array("GI1","SF1","SF2") order by "GI1") from ({JS:var f=App.getForm(); '
    'f.getDataGroupSelectClause4Chart(''1'',''{F:LEVEL$}'')+f.getQueryWithoutOrder(f.getDataGroupCondition(''1'',''1'',''{F:MONTH$}'','''','''')).substring(8)}'
    '{SQL:(LUI$)select lui_f_dg_get_clause4chart(''group by'',1,{F:LEVEL$})})x}}'),
  ('LEVEL$', 'VALUE', '1'), ('MONTH$', 'VALUE', ''),
  ('NAME', 'DEFINITION', 'name'), ('SOLD', 'DEFINITION', 'sold'), ('SOLD', 'DATA_TYPE', 'DATE'),
  ('QTY', 'DEFINITION', 'qty'), ('QTY', 'DATA_TYPE', 'NUMBER'), ('PRICE', 'DEFINITION', 'price'), ('PRICE', 'DATA_TYPE', 'NUMBER'),
  ('DRILL', 'ROLE', 'CHART_CLICK'), ('DRILL', 'ACTIVE', '{JS:''{F:LEVEL$}''==''1''?''Y'':''N''}'),
  ('DRILL', 'PROC_INITIALLY', 'JS:LEVEL$=''2''; MONTH$=App.getForm().getProperty(''ClickDataValueDim0'')'),
  ('BACK', 'BUTTON', 'ENG:Back;RUS:Назад;'), ('BACK', 'AFTER', 'REFRESH'), ('BACK', 'PROC_INITIALLY', 'JS:LEVEL$=''1''; MONTH$='''''),
  ('SAVE', 'ICON', 'save'), ('SAVE', 'EXPLANATION', 'ENG:Save the chart;RUS:Сохранить диаграмму;'), ('SAVE', 'PROC_INITIALLY', 'JS:App.getForm().saveChart()'),
  ('REBUILD', 'ICON', 'refresh'), ('REBUILD', 'EXPLANATION', 'ENG:Build the chart anew;RUS:Построить диаграмму заново;'), ('REBUILD', 'PROC_INITIALLY', 'JS:App.getForm().chartDestroy(null)')) x(e, p, v);

-- == Sessions, rights, language, messages, errors ==
-- Log-on users are PostgreSQL login roles: ex_clerk (role ex_viewers) reads the items, ex_manager (ex_viewers, ex_editors) also
-- edits them. Rights of UI elements (<form>.<element> as LIKE pattern) go to the roles; the owner lui has every right. The viewers
-- run only the actions of EX_ITEMS that read (query, QBE, sort, requery, the item read-only, browse, tree, notes)
INSERT INTO lui_t_right (app_code, role_code, objtype, obj, rght) VALUES
  ('EXAMPLE', 'ex_viewers', 'UI_ELEMENT', '%', 'READ'),
  ('EXAMPLE', 'ex_viewers', 'UI_ELEMENT', 'EX_ITEM.CANCEL', 'RUN'), ('EXAMPLE', 'ex_editors', 'UI_ELEMENT', '%', 'RUN'),
  ('EXAMPLE', 'ex_editors', 'UI_ELEMENT', '%', 'UPD');
INSERT INTO lui_t_right (app_code, role_code, objtype, obj, rght)
SELECT 'EXAMPLE', 'ex_viewers', 'UI_ELEMENT', 'EX_ITEMS.' || a, 'RUN' FROM unnest(ARRAY['QBE', 'RUN_QUERY', 'SYSMENU$%', 'COLMENU$%', 'REQUERY',
  'RELOAD', 'EDIT', 'BROWSE', 'TREE', 'ADDON$NOTES']) a;
DO $$ BEGIN
  PERFORM lui_r_refresh_roles();
  IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'ex_clerk') THEN CREATE ROLE ex_clerk LOGIN PASSWORD 'clerk' IN ROLE ex_viewers; END IF;
  IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'ex_manager') THEN
    CREATE ROLE ex_manager LOGIN PASSWORD 'manager' IN ROLE ex_viewers, ex_editors; END IF;
END $$;
GRANT USAGE ON SCHEMA example TO ex_viewers;
GRANT SELECT ON example.item TO ex_viewers;
GRANT INSERT, UPDATE, DELETE ON example.item TO ex_editors;

-- Errors of the database shown as the application's messages: a negative price raises SQLSTATE 22000 naming EX-00003, the
-- text of a violated item_qty_check is mapped to EX-00004 (interceptor4sql_error)
ALTER TABLE example.item ADD CONSTRAINT item_qty_check CHECK (qty < 100000);
CREATE FUNCTION example.item_check() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
  IF NEW.price < 0 THEN RAISE EXCEPTION USING ERRCODE = '22000', MESSAGE = format('LUI_MESSAGE_CODE:EX-00003;p1:%s;‡', NEW.name); END IF;
  RETURN NEW;
END $$;
CREATE TRIGGER item_check BEFORE INSERT OR UPDATE ON example.item FOR EACH ROW EXECUTE FUNCTION example.item_check();
INSERT INTO lui_t_message (app_code, code, severety, message_text, interceptor4sql_error) VALUES
  ('EXAMPLE', 'EX-00003', 'E', 'ENG:Price of <p1> can not be negative;RUS:Цена <p1> не может быть отрицательной;', NULL),
  ('EXAMPLE', 'EX-00004', 'E', 'ENG:Quantity must be below 100000;RUS:Количество должно быть меньше 100000;', '%item_qty_check%');

-- EX_LOGON (open it first with Params INITIAL_FORM:EX_LOGON;): LOGON opens the connection EX as the typed user, starts the
-- user's session and opens EX_ITEMS; the system menu switches the language. EX_MESSAGE sends a text to another session's
-- MsgPort. EX_ERROR shows a message when the application property ERROR_MESSAGE_FORM names it (MSG_* parameters)
INSERT INTO lui_t_form (app_code, code, formtype_code) VALUES ('EXAMPLE', 'EX_LOGON', 'BLANK'), ('EXAMPLE', 'EX_MESSAGE', 'BLANK'),
  ('EXAMPLE', 'EX_ERROR', 'BLANK');
INSERT INTO lui_t_config (app_code, form_code, code, name)
SELECT 'EXAMPLE', f, 'DEFAULT', 'ENG:Default;RUS:По умолчанию;' FROM unnest(ARRAY['EX_LOGON', 'EX_MESSAGE', 'EX_ERROR']) f;
INSERT INTO lui_t_element (app_code, form_code, code, name, etype, seq, element_code)
SELECT 'EXAMPLE', f, c, c, t, row_number() OVER (), NULL FROM (VALUES ('EX_LOGON', 'GREETING', 'ITEM'), ('EX_LOGON', 'USER_NAME', 'ITEM'),
  ('EX_LOGON', 'PASSWORD', 'ITEM'), ('EX_LOGON', 'LOGON', 'ACTION'), ('EX_LOGON', 'SYSMENU$CHOOSELANGUAGE', 'ACTION'),
  ('EX_MESSAGE', 'SESSION_ID', 'ITEM'), ('EX_MESSAGE', 'KIND', 'ITEM'), ('EX_MESSAGE', 'TEXT', 'ITEM'), ('EX_MESSAGE', 'SEND', 'ACTION'),
  ('EX_ERROR', 'CODE', 'ITEM'), ('EX_ERROR', 'TEXT', 'ITEM'), ('EX_ERROR', 'OK', 'ACTION')) x(f, c, t);
INSERT INTO lui_t_value (app_code, form_code, config_code, element_code, property_code, value, is_multilang)
SELECT 'EXAMPLE', f, 'DEFAULT', e, p, v, CASE WHEN v LIKE 'ENG:%' THEN 'Y' ELSE 'N' END FROM (VALUES
  ('EX_LOGON', NULL, 'HEADER', 'ENG:Log on;RUS:Вход;'),
  ('EX_LOGON', 'GREETING', 'CAPTION', 'ENG:Welcome;'), ('EX_LOGON', 'GREETING', 'CHANGING', 'N'),
  ('EX_LOGON', 'GREETING', 'DEFINITION', '{SQL:(LUI$)select nls(''ENG:Example application;RUS:Пример приложения;'')}'),
  ('EX_LOGON', 'USER_NAME', 'CAPTION', 'ENG:User;RUS:Пользователь;'), ('EX_LOGON', 'USER_NAME', 'OPTIONAL', 'N'),
  ('EX_LOGON', 'PASSWORD', 'CAPTION', 'ENG:Password;RUS:Пароль;'), ('EX_LOGON', 'PASSWORD', 'CHANGING', 'H'),
  ('EX_LOGON', 'LOGON', 'PROMPT', 'ENG:Log on;RUS:Войти;'), ('EX_LOGON', 'LOGON', 'BUTTON', 'ENG:Log on;RUS:Войти;'),
  ('EX_LOGON', 'LOGON', 'ROLE', 'DBLCLICK'), ('EX_LOGON', 'LOGON', 'VERIFICATION', 'Y'),
  ('EX_LOGON', 'LOGON', 'COMMAND_TYPE', 'LIST'), ('EX_LOGON', 'LOGON', 'COMMAND', 'EX_ITEMS'),
  ('EX_LOGON', 'LOGON', 'PROC_INITIALLY', 'DBConnect:EX;NAME:Example;MODE:C;USERNAME:{F:USER_NAME};PASSWORD:{F:PASSWORD};URL:{ApplicationProperty:dbURL};SCHEMA:example;

JS:new (Java.type(''selveren.LuiSession''))(App,''{F:USER_NAME}'')'),
  ('EX_LOGON', 'SYSMENU$CHOOSELANGUAGE', 'PROMPT', 'ENG:Русский;RUS:English;'),
  ('EX_LOGON', 'SYSMENU$CHOOSELANGUAGE', 'PROC_INITIALLY',
   'JS:App.setCurrentLANG(App.getProperty(''CURRENT_LANG'')==''ENG''?''RUS'':''ENG''); App.getForm().changeConfig(''0'')'),
  ('EX_MESSAGE', NULL, 'HEADER', 'ENG:Message to a session;RUS:Сообщение сеансу;'),
  ('EX_MESSAGE', 'SESSION_ID', 'CAPTION', 'ENG:Session;RUS:Сеанс;'), ('EX_MESSAGE', 'SESSION_ID', 'OPTIONAL', 'N'),
  ('EX_MESSAGE', 'KIND', 'CAPTION', 'ENG:Kind (I, W, E);RUS:Вид (I, W, E);'), ('EX_MESSAGE', 'KIND', 'DEFINITION', 'I'),
  ('EX_MESSAGE', 'TEXT', 'CAPTION', 'ENG:Text;RUS:Текст;'),
  ('EX_MESSAGE', 'SEND', 'PROMPT', 'ENG:Send;RUS:Отправить;'), ('EX_MESSAGE', 'SEND', 'BUTTON', 'ENG:Send;RUS:Отправить;'),
  ('EX_MESSAGE', 'SEND', 'ROLE', 'DBLCLICK'),
  ('EX_MESSAGE', 'SEND', 'PROC_INITIALLY', 'JS:App.sendMsg2Session(''{F:SESSION_ID}'',''{F:KIND}'',''{F:TEXT}'')'),
  ('EX_ERROR', NULL, 'HEADER', 'ENG:Message;RUS:Сообщение;'),
  ('EX_ERROR', 'CODE', 'CAPTION', 'ENG:Code;RUS:Код;'), ('EX_ERROR', 'CODE', 'DEFINITION', '{F:MSG_CODE}'), ('EX_ERROR', 'CODE', 'CHANGING', 'N'),
  ('EX_ERROR', 'TEXT', 'CAPTION', 'ENG:Text;RUS:Текст;'), ('EX_ERROR', 'TEXT', 'DEFINITION', '{F:MSG_TEXT}'), ('EX_ERROR', 'TEXT', 'CHANGING', 'N'),
  ('EX_ERROR', 'OK', 'PROMPT', 'OK'), ('EX_ERROR', 'OK', 'BUTTON', 'OK'), ('EX_ERROR', 'OK', 'ROLE', 'CLOSE'),
  ('EX_ERROR', 'OK', 'AFTER', 'EXIT')) x(f, e, p, v);

-- == Long operations and integration ==
-- EX_ITEMS: MARK raises the price of each checked row under the progress bar; RESTOCK and IMPORT run the tasks EX_RESTOCK and
-- EX_IMPORT through EX_TASK_RUN (FORM2RUN_SYNC_TASK); the three are active only in a user session (EX_LOGON), which has the
-- progress bar; the add-on NOTES opens EX_ADDON with the keys of the current row
INSERT INTO lui_t_application_property (app_code, code, value, def_value, in_memory) VALUES ('EXAMPLE', 'FORM2RUN_SYNC_TASK', 'EX_TASK_RUN', '', 'Y');
INSERT INTO lui_t_element (app_code, form_code, code, name, etype, seq, element_code) VALUES
  ('EXAMPLE', 'EX_ITEMS', 'MARK', 'MARK', 'ACTION', 41, NULL), ('EXAMPLE', 'EX_ITEMS', 'RESTOCK', 'RESTOCK', 'ACTION', 42, NULL),
  ('EXAMPLE', 'EX_ITEMS', 'IMPORT', 'IMPORT', 'ACTION', 43, NULL);
INSERT INTO lui_t_value (app_code, form_code, config_code, element_code, property_code, value, is_multilang)
SELECT 'EXAMPLE', 'EX_ITEMS', 'DEFAULT', e, p, v, CASE WHEN v LIKE 'ENG:%' THEN 'Y' ELSE 'N' END FROM (VALUES
  ('MARK', 'PROMPT', 'ENG:Raise the price;RUS:Поднять цену;'), ('MARK', 'APPLY_TO', 'PROGRESS'), ('MARK', 'ACTIVE', '{JS:App.luiSession?''Y'':''N''}'),
  ('RESTOCK', 'ACTIVE', '{JS:App.luiSession?''Y'':''N''}'), ('IMPORT', 'ACTIVE', '{JS:App.luiSession?''Y'':''N''}'),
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
  ('EXAMPLE', 'EX_TOOLS', 'ECHO_RESULT', 'ENG:Echo result;RUS:Результат эха;', 'ITEM', 3, NULL),
  ('EXAMPLE', 'EX_TOOLS', 'ECHO_CODE', 'ENG:Result code;RUS:Код результата;', 'ITEM', 4, NULL),
  ('EXAMPLE', 'EX_TOOLS', 'TICKS', 'ENG:Timer events;RUS:Событий таймера;', 'ITEM', 5, NULL),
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
  ('EX_ECHO', NULL, 'COMMAND_WRKDIR', '{ApplicationProperty:AppFilePath}'),
  ('EX_ECHO', NULL, 'COMMAND_RESULT', '{JS:java.nio.file.Files.readString(java.nio.file.Path.of(''{P:COMMAND_WRKDIR}'', ''out.txt'')).trim()}'),
  -- EX_TOOLS: opened first with INITIAL_FORM:EX_TOOLS; in the Open Params; its query on the session connection EXP (mode P); ECHO
  -- shows the command's result and result code, TICK counts the timer events in the fields below the query
  ('EX_TOOLS', NULL, 'HEADER', 'ENG:Tools;RUS:Инструменты;'), ('EX_TOOLS', NULL, 'QUERY_TEXT', '(EXP)select count(*) items from item'),
  ('EX_TOOLS', NULL, 'ON_LOAD', 'JS:if (!App.userDbConnections.containsKey(''EX'')) App.addUserDbConnection(''EX'',''Example'',''C'',''lui'',''lui'',App.getProperty(''dbURL''),''example'');
if (!App.userDbConnections.containsKey(''EXP'')) App.addUserDbConnection(''EXP'',''Example session'',''P'',''lui'',''lui'',App.getProperty(''dbURL''),''example'')'),
  ('EX_TOOLS', 'ITEMS', 'CAPTION', 'ENG:Items;RUS:Товаров;'), ('EX_TOOLS', 'ITEMS', 'DATA_TYPE', 'NUMBER'), ('EX_TOOLS', 'ITEMS', 'CHANGING', 'N'),
  ('EX_TOOLS', 'QUERY', 'CAPTION', 'ENG:Query;RUS:Запрос;'),
  ('EX_TOOLS', 'ECHO_RESULT', 'CAPTION', 'ENG:Echo result;RUS:Результат эха;'), ('EX_TOOLS', 'ECHO_RESULT', 'CHANGING', 'N'),
  ('EX_TOOLS', 'ECHO_CODE', 'CAPTION', 'ENG:Result code;RUS:Код результата;'), ('EX_TOOLS', 'ECHO_CODE', 'CHANGING', 'N'),
  ('EX_TOOLS', 'TICKS', 'CAPTION', 'ENG:Timer events;RUS:Событий таймера;'), ('EX_TOOLS', 'TICKS', 'DATA_TYPE', 'NUMBER'),
  ('EX_TOOLS', 'TICKS', 'DEFINITION', '0'), ('EX_TOOLS', 'TICKS', 'CHANGING', 'N'),
  ('EX_TOOLS', 'ECHO', 'PROMPT', 'ENG:Echo;RUS:Эхо;'), ('EX_TOOLS', 'ECHO', 'COMMAND_TYPE', 'HOST'), ('EX_TOOLS', 'ECHO', 'COMMAND', 'EX_ECHO(WORD:hello;)'),
  ('EX_TOOLS', 'ECHO', 'PROC_FINALLY', 'JS:ECHO_RESULT=App.getProperty(''LastHostResult''); ECHO_CODE=App.getProperty(''LastHostResultCode'')'),
  ('EX_TOOLS', 'SITE', 'PROMPT', 'ENG:Web site;RUS:Сайт;'), ('EX_TOOLS', 'SITE', 'COMMAND_TYPE', 'URL'),
  ('EX_TOOLS', 'SITE', 'COMMAND', 'https://example.org/items(Target:_blank;count:{F:ITEMS};)'),
  ('EX_TOOLS', 'LUI', 'PROMPT', 'ENG:LUI in Russian;RUS:LUI по-русски;'), ('EX_TOOLS', 'LUI', 'COMMAND_TYPE', 'APPLICATION'),
  ('EX_TOOLS', 'LUI', 'COMMAND', 'LUI(Lang:RUS;)'), ('EX_TOOLS', 'TICK', 'ROLE', 'TIME'),
  ('EX_TOOLS', 'TICK', 'PROC_INITIALLY', 'JS:TICKS=String(Number(''{F:TICKS}'')+1)')) x(f, e, p, v);

-- EX_SOLD: asynchronous task (status WAIT enables it), due from the load on (next_start), then daily at 02:00: dates the unsold
-- items on its own connection (db_password: lui encrypted with the server's key)
INSERT INTO lui_t_task (app_code, code, name, frequency, run_time, next_start, started_by, main_query, action_for_row, progress_bar_title, db_url,
  db_mode, db_username, db_password, db_schema) VALUES ('EXAMPLE', 'EX_SOLD', 'Date the unsold items', 'DAILY', '02:00', localtimestamp, 'lui',
  'select id from item where sold is null order by id', 'SQL:update item set sold=current_date where id={FormProperty:QC id}', 'Dating',
  'jdbc:postgresql://localhost:'||coalesce(inet_server_port(), 5432)||'/'||current_database(), 'C', 'lui', '/hjzAC9rFTQ=', 'example');

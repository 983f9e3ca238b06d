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

-- == Sessions, rights, language, messages, errors ==

-- == Long operations and integration ==

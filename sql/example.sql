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

-- == Long operations and integration ==

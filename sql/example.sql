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
-- Log-on users are PostgreSQL login roles: ex_clerk (role ex_viewers) reads the items, ex_manager (ex_viewers, ex_editors) also
-- edits them. Rights of UI elements (<form>.<element> as LIKE pattern) go to the roles; the owner lui has every right
INSERT INTO lui_t_right (app_code, role_code, objtype, obj, rght) VALUES
  ('EXAMPLE', 'ex_viewers', 'UI_ELEMENT', '%', 'READ'), ('EXAMPLE', 'ex_viewers', 'UI_ELEMENT', 'EX_ITEMS.%', 'RUN'),
  ('EXAMPLE', 'ex_viewers', 'UI_ELEMENT', 'EX_ITEM.CANCEL', 'RUN'), ('EXAMPLE', 'ex_editors', 'UI_ELEMENT', '%', 'RUN'),
  ('EXAMPLE', 'ex_editors', 'UI_ELEMENT', '%', 'UPD');
DO $$ BEGIN
  PERFORM lui_r_refresh_roles();
  IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'ex_clerk') THEN CREATE ROLE ex_clerk LOGIN PASSWORD 'clerk' IN ROLE ex_viewers; END IF;
  IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'ex_manager') THEN
    CREATE ROLE ex_manager LOGIN PASSWORD 'manager' IN ROLE ex_viewers, ex_editors; END IF;
END $$;
GRANT USAGE ON SCHEMA example TO ex_viewers;
GRANT SELECT ON example.item TO ex_viewers;
GRANT INSERT, UPDATE ON example.item TO ex_editors;

-- Errors of the database shown as the application's messages: a negative price raises SQLSTATE 22000 naming EX-00001, the
-- text of a violated item_qty_check is mapped to EX-00002 (interceptor4sql_error)
ALTER TABLE example.item ADD CONSTRAINT item_qty_check CHECK (qty >= 0);
CREATE FUNCTION example.item_check() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
  IF NEW.price < 0 THEN RAISE EXCEPTION USING ERRCODE = '22000', MESSAGE = format('LUI_MESSAGE_CODE:EX-00001;p1:%s;‡', NEW.name); END IF;
  RETURN NEW;
END $$;
CREATE TRIGGER item_check BEFORE INSERT OR UPDATE ON example.item FOR EACH ROW EXECUTE FUNCTION example.item_check();
INSERT INTO lui_t_message (app_code, code, severety, message_text, interceptor4sql_error) VALUES
  ('EXAMPLE', 'EX-00001', 'E', 'ENG:Price of <p1> can not be negative;RUS:Цена <p1> не может быть отрицательной;', NULL),
  ('EXAMPLE', 'EX-00002', 'E', 'ENG:Quantity can not be negative;RUS:Количество не может быть отрицательным;', '%item_qty_check%');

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

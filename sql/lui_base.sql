-- Base rows of application LUI: what the server needs to start and to open an application.
SET search_path TO lui;

INSERT INTO lui_t_application (code, name, owner) VALUES ('LUI', 'ENG:LUI metadata;RUS:Метаданные LUI;', 'lui');

INSERT INTO lui_t_language (app_code, code, name, language_code, is_def, locale) VALUES
  ('LUI', 'ENG', 'ENG:English;RUS:Английский;', NULL, 'Y', 'en_US'),
  ('LUI', 'RUS', 'ENG:Russian;RUS:Русский;', 'ENG', 'N', 'ru_RU');

-- APP_FILES_PATH, LUI_SCHEMA and LUI_OWNER are written by the server at its start
INSERT INTO lui_t_application_property (app_code, code, value, def_value, in_memory) VALUES
  ('LUI', 'APP_FILES_PATH', NULL, '', 'N'),
  ('LUI', 'LUI_SCHEMA', NULL, 'lui', 'N'),
  ('LUI', 'LUI_OWNER', NULL, 'lui', 'N'),
  ('LUI', 'INITIAL_FORM', 'LUI_START', '', 'Y');

INSERT INTO lui_t_plugin (app_code, code, filename, classname, is_interactive)
SELECT 'LUI', c, 'LuiStdPlugins.jar', 'LuiStdPlugins.'||k, CASE WHEN c IN ('Question', 'Help', 'Statistic') THEN 'Y' ELSE 'N' END
FROM (VALUES ('JS', 'JSPlugin'), ('SQL', 'SQLPlugin'), ('Property', 'PropertyPlugin'), ('P', 'PropertyPlugin'),
  ('FormProperty', 'FormPropertyPlugin'), ('ElementProperty', 'ElementPropertyPlugin'), ('ApplicationProperty', 'ApplicationPropertyPlugin'),
  ('F', 'FieldPlugin'), ('Field', 'FieldPlugin'), ('Column', 'FieldPlugin'), ('Param', 'FieldPlugin'), ('F2SQL', 'F2SQLPlugin'),
  ('NLS', 'NLSPlugin'), ('DECR', 'DECRPlugin'), ('DBConnect', 'DBConnectPlugin'), ('Question', 'QuestionPlugin'), ('Help', 'HelpPlugin'),
  ('Statistic', 'StatisticPlugin')) p(c, k);

-- Data types, the DBMS PG and the conversions ({P:v} is the value or column, {P:f} the format)
INSERT INTO lui_t_datatype (app_code, lui_datatype, name) VALUES
  ('LUI', 'CHAR', 'ENG:Text;RUS:Текст;'), ('LUI', 'RICHTEXT', 'ENG:Rich text;RUS:Форматированный текст;'),
  ('LUI', 'NLSTEXT', 'ENG:Multilanguage text;RUS:Многоязычный текст;');
INSERT INTO lui_t_dbms_type (code, name, dummy_query, empty_string_is_null, datatype_ident) VALUES ('PG', 'PostgreSQL', 'select ?', 'N', 'NAME');
INSERT INTO lui_t_dbms_datatype (dbms_type, dbms_datatype, name, numeric_code) VALUES
  ('PG', 'text', 'text', 12), ('PG', 'varchar', 'character varying', 12), ('PG', 'bpchar', 'character', 1),
  ('PG', 'int2', 'smallint', 5), ('PG', 'int4', 'integer', 4), ('PG', 'int8', 'bigint', -5), ('PG', 'numeric', 'numeric', 2),
  ('PG', 'float8', 'double precision', 8), ('PG', 'bool', 'boolean', -7), ('PG', 'date', 'date', 91),
  ('PG', 'timestamp', 'timestamp', 93), ('PG', 'timestamptz', 'timestamp with time zone', 93);
INSERT INTO lui_t_data_convert (app_code, lui_datatype, dbms_type, dbms_datatype, to_lui, from_lui, is_default, is_default4dbms2lui)
SELECT 'LUI', 'CHAR', 'PG', dbms_datatype, CASE WHEN dbms_datatype IN ('text', 'varchar', 'bpchar') THEN '{P:v}' ELSE '{P:v}::text' END,
  '{P:v}', CASE WHEN dbms_datatype = 'text' THEN 'Y' ELSE 'N' END, 'Y' FROM lui_t_dbms_datatype;
INSERT INTO lui_t_data_convert (app_code, lui_datatype, dbms_type, dbms_datatype, to_lui, from_lui, is_default)
SELECT 'LUI', t, 'PG', d, '{P:v}', '{P:v}', CASE WHEN d = 'text' THEN 'Y' ELSE 'N' END
FROM unnest(ARRAY['RICHTEXT', 'NLSTEXT']) t, unnest(ARRAY['text', 'varchar']) d;

-- QBE comparison operators of CHAR: the first whose markov_exp gives Y for the typed value v, else the lowest seq
INSERT INTO lui_t_datatype_comp_op (app_code, lui_datatype, operator_code, sign, name, icon, seq, markov_seq, markov_exp, predicate_constructor, qbe_constructor)
SELECT 'LUI', 'CHAR', o, s, n, i, q, q, m, p, c FROM (VALUES
  ('is null', '=', 'ENG:is empty;RUS:пусто;', 'co_null', 1, '{SQL:select case when ''{P:v}'' = ''='' then ''Y'' else ''N'' end}',
   '{P:QBEcolumn} is {P:QBEnot}null', '{P:QBEnotSign}{P:QBEsign}'),
  ('>=', '>=', 'ENG:greater or equal;RUS:больше или равно;', 'co_ge', 2, '{SQL:select case when ''{P:v}'' like ''>=%'' then ''Y'' else ''N'' end}',
   '{P:QBEnot}{P:QBEcolumn}>={P:QBEcriteria}', '{P:QBEnotSign}{P:QBEsign}{P:QBEcriteriaRaw}'),
  ('<=', '<=', 'ENG:less or equal;RUS:меньше или равно;', 'co_le', 3, '{SQL:select case when ''{P:v}'' like ''<=%'' then ''Y'' else ''N'' end}',
   '{P:QBEnot}{P:QBEcolumn}<={P:QBEcriteria}', '{P:QBEnotSign}{P:QBEsign}{P:QBEcriteriaRaw}'),
  ('>', '>', 'ENG:greater;RUS:больше;', 'co_gt', 4, '{SQL:select case when ''{P:v}'' like ''>%'' then ''Y'' else ''N'' end}',
   '{P:QBEnot}{P:QBEcolumn}>{P:QBEcriteria}', '{P:QBEnotSign}{P:QBEsign}{P:QBEcriteriaRaw}'),
  ('<', '<', 'ENG:less;RUS:меньше;', 'co_lt', 5, '{SQL:select case when ''{P:v}'' like ''<%'' then ''Y'' else ''N'' end}',
   '{P:QBEnot}{P:QBEcolumn}<{P:QBEcriteria}', '{P:QBEnotSign}{P:QBEsign}{P:QBEcriteriaRaw}'),
  ('between', '..', 'ENG:between;RUS:между;', 'co_between', 6, '{SQL:select case when ''{P:v}'' like ''_%..%_'' then ''Y'' else ''N'' end}',
   '{P:QBEnot}{P:QBEcolumn} between {P:QBEcriteria} and {P:QBEcriteria2}', '{P:QBEnotSign}{P:QBEcriteriaRaw}{P:QBEsign}{P:QBEcriteriaRaw2}'),
  ('%', '%', 'ENG:like;RUS:по образцу;', 'co_percent', 7, '{SQL:select case when ''{P:v}'' like ''%\%%'' or ''{P:v}'' like ''%\_%'' then ''Y'' else ''N'' end}',
   '{P:QBEcolumn} {P:QBEnot}like {P:QBEcriteria}', '{P:QBEnotSign}{P:QBEcriteriaRaw}'),
  ('=', '=', 'ENG:equal;RUS:равно;', 'co_equal', 8, '{SQL:select ''Y''}',
   '{P:QBEnot}{P:QBEcolumn}={P:QBEcriteria}', '{P:QBEnotSign}{P:QBEsign}{P:QBEcriteriaRaw}')) x(o, s, n, i, q, m, p, c);

-- NUMBER and DATE: values of their PG types, shown as text; the CHAR operators but like
INSERT INTO lui_t_datatype (app_code, lui_datatype, name, alphabet_or_format) VALUES
  ('LUI', 'NUMBER', 'ENG:Number;RUS:Число;', 'F'), ('LUI', 'DATE', 'ENG:Date;RUS:Дата;', 'F');
INSERT INTO lui_t_data_convert (app_code, lui_datatype, dbms_type, dbms_datatype, to_lui, from_lui, to_lui_by_format, from_lui_by_format, is_default)
SELECT 'LUI', t, 'PG', d, '{P:v}::text', '{P:v}::'||c, 'to_char({P:v},{P:f})', CASE c WHEN 'date' THEN 'to_date' ELSE 'to_number' END||'({P:v},{P:f})',
  CASE WHEN d = c THEN 'Y' ELSE 'N' END
FROM (VALUES ('NUMBER', 'int2', 'numeric'), ('NUMBER', 'int4', 'numeric'), ('NUMBER', 'int8', 'numeric'), ('NUMBER', 'numeric', 'numeric'),
  ('NUMBER', 'float8', 'numeric'), ('DATE', 'date', 'date'), ('DATE', 'timestamp', 'date'), ('DATE', 'timestamptz', 'date')) x(t, d, c);
INSERT INTO lui_t_datatype_comp_op (app_code, lui_datatype, operator_code, sign, name, icon, seq, markov_seq, markov_exp, predicate_constructor, qbe_constructor)
SELECT app_code, t, operator_code, sign, name, icon, seq, markov_seq, markov_exp, predicate_constructor, qbe_constructor
FROM lui_t_datatype_comp_op, unnest(ARRAY['NUMBER', 'DATE']) t WHERE app_code = 'LUI' AND lui_datatype = 'CHAR' AND operator_code <> '%';

-- Alphabet NAME (the FORMAT of a CHAR field): spaces trimmed and single, no digits, the first letter capital
INSERT INTO lui_t_alphabet (app_code, code, name, final_check) VALUES
  ('LUI', 'NAME', 'ENG:Name;RUS:Имя;', '{JS:var s=''{P:Value}''; s.charAt(0).toUpperCase()+s.substring(1)}');
INSERT INTO lui_t_alphabet_rule (app_code, alphabet_code, seq, pattern, correction, error_code) VALUES
  ('LUI', 'NAME', 1, '^\s+|\s+$', NULL, NULL), ('LUI', 'NAME', 2, '\s+(?=\s)', NULL, NULL), ('LUI', 'NAME', 3, '\D*', NULL, 'LUI-00090');

-- Form types and the properties of their forms (FORM) and elements (ITEM, ACTION, PARAM, GROUP) with defaults;
-- E: every form type with elements, P: every form type
INSERT INTO lui_t_formtype (code, name) VALUES
  ('BLANK', 'ENG:Blank;RUS:Бланк;'), ('LIST', 'ENG:List;RUS:Список;'), ('TREE', 'ENG:Tree;RUS:Дерево;'), ('MENU', 'ENG:Menu;RUS:Меню;'),
  ('CHART', 'ENG:Chart;RUS:Диаграмма;'), ('HOST', 'ENG:Operating system command;RUS:Команда ОС;'),
  ('VERIFIER', 'ENG:Verifier;RUS:Проверка;'), ('TASK', 'ENG:Task;RUS:Задание;');
WITH d(code, etype, def, types) AS (VALUES
  ('HEADER', 'FORM', '', 'BLANK LIST TREE MENU CHART HOST TASK'), ('QUERY_TEXT', 'FORM', '', 'BLANK LIST TREE MENU CHART'),
  ('QUERY_HINT', 'FORM', '', 'LIST TREE'), ('START_MODE', 'FORM', 'MULTI_ROW', 'LIST TREE'), ('PORTION', 'FORM', '32', 'LIST TREE'),
  ('SPECIAL_ROWS', 'FORM', '', 'LIST TREE'), ('ADD_INFO', 'FORM', '', 'BLANK LIST TREE MENU CHART'), ('ON_LOAD', 'FORM', '', 'BLANK LIST TREE MENU CHART'),
  ('QBE_NOT', 'FORM', '', 'LIST TREE'), ('ToolBar', 'FORM', 'Y', 'BLANK LIST TREE MENU CHART'), ('COMMIT', 'FORM', '', 'BLANK LIST TREE MENU CHART'),
  ('NODE_TEXT', 'FORM', '', 'LIST TREE MENU'), ('NODE_ICON', 'FORM', '', 'LIST TREE MENU'), ('NODE_STATE', 'FORM', '', 'LIST TREE MENU'),
  ('NODE_VISUALIZATION', 'FORM', '', 'LIST TREE MENU'), ('CHART_GENERATOR', 'FORM', '', 'CHART'),
  ('COMMAND_TEXT', 'FORM', '', 'HOST'), ('COMMAND_WRKDIR', 'FORM', '', 'HOST'), ('COMMAND_RESULT', 'FORM', '', 'HOST'),
  ('COMMAND_VARIABLE_FORMAT', 'FORM', '', 'HOST'), ('VERIFIER_PRG', 'FORM', '', 'VERIFIER'), ('VERIFIER_SRV_PRG', 'FORM', '', 'VERIFIER'),
  ('TASK_PRG_BEGIN', 'FORM', '', 'TASK'), ('TASK_QUERY', 'FORM', '', 'TASK'), ('TASK_PRG_ROW', 'FORM', '', 'TASK'), ('TASK_PRG_ROW_EX', 'FORM', '', 'TASK'),
  ('TASK_PRG_END', 'FORM', '', 'TASK'), ('TASK_BAR_PCT_TEXT', 'FORM', '', 'TASK'), ('TASK_BAR_WRK_TEXT', 'FORM', '', 'TASK'),
  ('CAPTION', 'ITEM', '', 'E'), ('HINT', 'ITEM', '', 'E'), ('HELPER_TEXT', 'ITEM', '', 'E'), ('PATTERN', 'ITEM', '', 'E'),
  ('VISIBLE', 'ITEM', 'Y', 'E'), ('CHANGING', 'ITEM', 'Y', 'E'), ('OPTIONAL', 'ITEM', 'Y', 'E'), ('DATA_TYPE', 'ITEM', 'CHAR', 'E'),
  ('FORMAT', 'ITEM', '', 'E'), ('DEFINITION', 'ITEM', '', 'E'), ('VARIANTS', 'ITEM', '', 'E'), ('SHOW', 'ITEM', '', 'E'),
  ('RENOVATION', 'ITEM', '', 'E'), ('VERIFIER', 'ITEM', '', 'E'), ('VISUALIZATION', 'ITEM', '', 'E'), ('MAKEUP', 'ITEM', '', 'E'),
  ('ALIGNMENT', 'ITEM', '', 'E'), ('WIDTH', 'ITEM', '', 'E'), ('SORT', 'ITEM', '', 'E'), ('TOTAL', 'ITEM', '', 'E'),
  ('FOR_UNIQUE_KEY', 'ITEM', 'N', 'E'), ('ITEM_TEMPLATE', 'ITEM', '', 'E'), ('LIVESEARCH', 'ITEM', '', 'E'), ('NOTES', 'ITEM', '', 'E'),
  ('PROMPT', 'ACTION', '', 'E'), ('EXPLANATION', 'ACTION', '', 'E'), ('ICON', 'ACTION', '', 'E'), ('BUTTON', 'ACTION', '', 'E'),
  ('ACTIVE', 'ACTION', 'Y', 'E'), ('DISPLAY', 'ACTION', 'Y', 'E'), ('ROLE', 'ACTION', '', 'E'), ('COMMAND_TYPE', 'ACTION', '', 'E'),
  ('COMMAND', 'ACTION', '', 'E'), ('PROC_INITIALLY', 'ACTION', '', 'E'), ('PROC_FINALLY', 'ACTION', '', 'E'), ('QUESTION', 'ACTION', '', 'E'),
  ('AFTER', 'ACTION', '', 'E'), ('NEXT_ACTION', 'ACTION', '', 'E'), ('APPLY_TO', 'ACTION', 'N', 'E'), ('LOCK', 'ACTION', 'N', 'E'),
  ('VERIFICATION', 'ACTION', 'N', 'E'), ('CHILD_COMMIT', 'ACTION', '', 'E'), ('AUTOEXPAND', 'ACTION', '', 'E'),
  ('NAME', 'PARAM', '', 'P'), ('VALUE', 'PARAM', '', 'P'),
  ('TITLE', 'GROUP', '', 'E'), ('GROUP_TYPE', 'GROUP', 'OVERFLOW', 'E'), ('SEEABLE', 'GROUP', 'Y', 'E'), ('POSITION', 'GROUP', 'AUTO', 'E'),
  ('GROUP_NOTES', 'GROUP', '', 'E')),
p AS (INSERT INTO lui_t_property (code, etype, seq) SELECT code, etype, row_number() OVER () FROM d)
INSERT INTO lui_t_property_formtype (formtype_code, property_code, def_value)
SELECT t, d.code, d.def FROM d, unnest(string_to_array(CASE d.types WHEN 'E' THEN 'BLANK LIST TREE MENU CHART'
  WHEN 'P' THEN 'BLANK LIST TREE MENU CHART HOST VERIFIER TASK' ELSE d.types END, ' ')) t;
UPDATE lui_t_property_formtype SET def_value = 'TAB' WHERE formtype_code = 'BLANK' AND property_code = 'GROUP_TYPE';

-- Form templates (the app's own <TYPE>_TEMPLATE overrides these) and the start form
INSERT INTO lui_t_form (app_code, code, formtype_code, formgroup_code) VALUES
  ('LUI', 'BLANK_TEMPLATE', 'BLANK', NULL), ('LUI', 'LIST_TEMPLATE', 'LIST', NULL), ('LUI', 'TREE_TEMPLATE', 'TREE', NULL),
  ('LUI', 'MENU_TEMPLATE', 'MENU', NULL), ('LUI', 'CHART_TEMPLATE', 'CHART', NULL), ('LUI', 'LUI_START', 'BLANK', 'LUI_COMMON');
INSERT INTO lui_t_config (app_code, form_code, code, name)
SELECT app_code, code, 'DEFAULT', 'ENG:Default;RUS:По умолчанию;' FROM lui_t_form WHERE app_code = 'LUI';
INSERT INTO lui_t_element (app_code, form_code, code, name, etype, seq, element_code) VALUES
  ('LUI', 'LUI_START', 'POSITION$', 'POSITION$', 'PARAM', 1, NULL),
  ('LUI', 'LUI_START', 'WELCOME', 'ENG:Welcome;RUS:Приветствие;', 'ITEM', 2, NULL);
INSERT INTO lui_t_value (app_code, form_code, config_code, element_code, property_code, value, is_multilang) VALUES
  ('LUI', 'LUI_START', 'DEFAULT', NULL, 'HEADER', 'ENG:LUI server;RUS:Сервер LUI;', 'Y'),
  ('LUI', 'LUI_START', 'DEFAULT', 'POSITION$', 'VALUE', 'WorkCenter', 'N'),
  ('LUI', 'LUI_START', 'DEFAULT', 'WELCOME', 'CAPTION', 'ENG:Welcome;RUS:Добро пожаловать;', 'Y'),
  ('LUI', 'LUI_START', 'DEFAULT', 'WELCOME', 'DEFINITION', 'ENG:The LUI server is running;RUS:Сервер LUI работает;', 'Y'),
  ('LUI', 'LUI_START', 'DEFAULT', 'WELCOME', 'CHANGING', 'N', 'N');

-- Messages (<pN> is the N-th argument) and the client dictionary (severety V)
INSERT INTO lui_t_message (app_code, code, severety, message_text) VALUES
  ('LUI', 'LUI-00001', 'E', 'ENG:Client connection lost: <p1>;RUS:Соединение с клиентом потеряно: <p1>;'),
  ('LUI', 'LUI-00002', 'E', 'ENG:Client event is not valid XML: <p1>;RUS:Событие клиента не является правильным XML: <p1>;'),
  ('LUI', 'LUI-00003', 'E', 'ENG:Commands can not be built: <p1>;RUS:Не удалось построить команды: <p1>;'),
  ('LUI', 'LUI-00004', 'E', 'ENG:Commands can not be sent: <p1>;RUS:Не удалось отправить команды: <p1>;'),
  ('LUI', 'LUI-00005', 'E', 'ENG:Event <p1> before an application is open;RUS:Событие <p1> до открытия приложения;'),
  ('LUI', 'LUI-00006', 'E', 'ENG:Application <p1> can not be opened: <p2>;RUS:Приложение <p1> не открывается: <p2>;'),
  ('LUI', 'LUI-00007', 'E', 'ENG:Application <p1> has no name;RUS:У приложения <p1> нет названия;'),
  ('LUI', 'LUI-00008', 'E', 'ENG:Database connection failed: <p1>;RUS:Ошибка подключения к базе данных: <p1>;'),
  ('LUI', 'LUI-00009', 'E', 'ENG:Wrong user name or password;RUS:Неверное имя пользователя или пароль;'),
  ('LUI', 'LUI-00010', 'E', 'ENG:Form templates can not be loaded: <p1>;RUS:Не загружаются шаблоны форм: <p1>;'),
  ('LUI', 'LUI-00011', 'E', 'ENG:No form types;RUS:Нет типов форм;'),
  ('LUI', 'LUI-00013', 'E', 'ENG:Form type <p1> has no element types;RUS:У типа форм <p1> нет типов элементов;'),
  ('LUI', 'LUI-00014', 'E', 'ENG:<p1> form <p2> (configuration <p3>) can not be loaded: <p4>;RUS:Не загружается форма <p2> типа <p1> (конфигурация <p3>): <p4>;'),
  ('LUI', 'LUI-00015', 'E', 'ENG:Form <p1> not found;RUS:Форма <p1> не найдена;'),
  ('LUI', 'LUI-00016', 'E', 'ENG:Form <p1> has no configuration <p2>;RUS:У формы <p1> нет конфигурации <p2>;'),
  ('LUI', 'LUI-00017', 'W', 'ENG:Plug-in <p1> can not be loaded: <p2>;RUS:Не загружается плагин <p1>: <p2>;'),
  ('LUI', 'LUI-00018', 'W', 'ENG:Plug-ins of application <p1> can not be loaded: <p2>;RUS:Не загружаются плагины приложения <p1>: <p2>;'),
  ('LUI', 'LUI-00019', 'E', 'ENG:Unknown connection <p1> in <p2>;RUS:Неизвестное подключение <p1> в <p2>;'),
  ('LUI', 'LUI-00020', 'E', 'ENG:No database connection for <p1>;RUS:Нет подключения к базе данных для <p1>;'),
  ('LUI', 'LUI-00021', 'E', 'ENG:No plug-in for the program of <p1>;RUS:Нет плагина для программы <p1>;'),
  ('LUI', 'LUI-00024', 'E', 'ENG:User configuration <p1> of <p2> can not be loaded: <p3>;RUS:Не загружается пользовательская конфигурация <p1> для <p2>: <p3>;'),
  ('LUI', 'LUI-00026', 'E', 'ENG:Field "<p1>" (<p2>) must be filled;RUS:Поле "<p1>" (<p2>) должно быть заполнено;'),
  ('LUI', 'LUI-00027', 'E', 'ENG:Field "<p1>" does not fit type <p2> format <p3>;RUS:Поле "<p1>" не соответствует типу <p2> формату <p3>;'),
  ('LUI', 'LUI-00028', 'E', 'ENG:Row can not be locked: <p1>;RUS:Не удалось заблокировать строку: <p1>;'),
  ('LUI', 'LUI-00029', 'E', 'ENG:Row is locked by another user: <p1>;RUS:Строка заблокирована другим пользователем: <p1>;'),
  ('LUI', 'LUI-00030', 'E', 'ENG:Unknown command type <p1>;RUS:Неизвестный тип команды <p1>;'),
  ('LUI', 'LUI-00031', 'W', 'ENG:Unknown language <p1>;RUS:Неизвестный язык <p1>;'),
  ('LUI', 'LUI-00034', 'E', 'ENG:Database error <p1> in <p2>;RUS:Ошибка базы данных <p1> в <p2>;'),
  ('LUI', 'LUI-000036', 'E', 'ENG:No connection pool for <p1>;RUS:Нет пула подключений для <p1>;'),
  ('LUI', 'LUI-00038', 'E', 'ENG:Rows of form <p1> can not be locked: <p2> (<p3>);RUS:Не блокируются строки формы <p1>: <p2> (<p3>);'),
  ('LUI', 'LUI-00042', 'E', 'ENG:Session has ended;RUS:Сеанс завершён;'),
  ('LUI', 'LUI-00053', 'E', 'ENG:Session can not be started: <p1> (<p2>);RUS:Не удалось начать сеанс: <p1> (<p2>);'),
  ('LUI', 'LUI-00056', 'E', 'ENG:Application files directory is not set;RUS:Не задан каталог файлов приложения;'),
  ('LUI', 'LUI-00057', 'E', 'ENG:<p1> needs a user session;RUS:Для <p1> нужен сеанс пользователя;'),
  ('LUI', 'LUI-00058', 'E', 'ENG:<p1> can not be created or run: <p2> <p3>;RUS:Не удалось создать или запустить <p1>: <p2> <p3>;'),
  ('LUI', 'LUI-00059', 'E', 'ENG:Command <p1> interrupted: <p2> <p3>;RUS:Команда <p1> прервана: <p2> <p3>;'),
  ('LUI', 'LUI-00088', 'E', 'ENG:Alphabet <p1> rule <p2> is wrong: <p3>;RUS:Ошибка в правиле <p2> алфавита <p1>: <p3>;'),
  ('LUI', 'LUI-00089', 'E', 'ENG:Alphabet <p1> final check is wrong: <p3>;RUS:Ошибка в итоговой проверке алфавита <p1>: <p3>;'),
  ('LUI', 'LUI-00090', 'E', 'ENG:Field "<p1>" must not hold digits;RUS:Поле "<p1>" не может содержать цифры;'),
  ('LUI', 'LUI-00100', 'W', 'ENG:Session <p1> does not take messages;RUS:Сеанс <p1> не принимает сообщения;'),
  ('LUI', 'LUI-00101', 'I', '<p1>'),
  ('LUI', 'LUI-00102', 'W', '<p1>'),
  ('LUI', 'LUI-00103', 'M', '<p1>'),
  ('LUI', 'LUI-00104', 'W', 'ENG:No message channel to the client: <p1>;RUS:Нет канала сообщений к клиенту: <p1>;'),
  ('LUI', 'LUI-00107', 'E', 'ENG:No form to run synchronous tasks (FORM2RUN_SYNC_TASK);RUS:Нет формы для синхронных заданий (FORM2RUN_SYNC_TASK);'),
  ('LUI', 'LUI-00109', 'E', 'ENG:File <p1> of task <p2> can not be read: <p3>;RUS:Не читается файл <p1> задания <p2>: <p3>;'),
  ('LUI', 'LUI-00114', 'W', 'ENG:File <p1> can not be written: <p2>;RUS:Не записывается файл <p1>: <p2>;'),
  ('LUI', 'LUI-00129', 'E', 'ENG:Unclosed quote in command line <p1>;RUS:Незакрытая кавычка в командной строке <p1>;'),
  ('LUI', 'LUI-00130', 'E', 'ENG:Escape at the end of command line <p1>;RUS:Экранирование в конце командной строки <p1>;'),
  ('LUI', 'OK', 'V', 'ENG:OK;RUS:ОК;'),
  ('LUI', 'CANCEL', 'V', 'ENG:Cancel;RUS:Отмена;'),
  ('LUI', 'YES', 'V', 'ENG:Yes;RUS:Да;'),
  ('LUI', 'NO', 'V', 'ENG:No;RUS:Нет;'),
  ('LUI', 'CLOSE', 'V', 'ENG:Close;RUS:Закрыть;');

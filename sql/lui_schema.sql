-- LUI metadata schema: every table, view, function, sequence and domain the server's SQL uses.
CREATE SCHEMA IF NOT EXISTS lui;
SET search_path TO lui;

CREATE DOMAIN lui_d_datetime AS timestamp(0) without time zone;
CREATE SEQUENCE lui_q_session;
CREATE SEQUENCE lui_q_session_log;

-- Applications, languages, messages, plug-ins
CREATE TABLE lui_t_application (code text PRIMARY KEY, name text NOT NULL, owner text);
CREATE TABLE lui_t_application_property (app_code text, code text, value text, def_value text NOT NULL DEFAULT '',
  in_memory text NOT NULL DEFAULT 'N', PRIMARY KEY (app_code, code));
-- language_code: the parent language whose text is used when a text lacks this one
CREATE TABLE lui_t_language (app_code text, code text, name text NOT NULL, language_code text, is_def text NOT NULL DEFAULT 'N',
  locale text NOT NULL, enable text NOT NULL DEFAULT 'Y', PRIMARY KEY (app_code, code));
-- severety: E error, W warning, I information, M message, V client dictionary entry
CREATE TABLE lui_t_message (app_code text, code text, message_text text NOT NULL, help_text text NOT NULL DEFAULT '',
  severety text NOT NULL, interceptor4sql_error text, PRIMARY KEY (app_code, code));
CREATE TABLE lui_t_plugin (app_code text, code text, name text, notes text, filename text NOT NULL, classname text NOT NULL,
  is_interactive text NOT NULL DEFAULT 'N', PRIMARY KEY (app_code, code));

-- Forms: types, property templates, forms, configurations, elements, values
CREATE TABLE lui_t_formtype (code text PRIMARY KEY, name text);
CREATE TABLE lui_t_property (code text PRIMARY KEY, etype text NOT NULL, seq integer);
CREATE TABLE lui_t_property_formtype (formtype_code text, property_code text, def_value text, PRIMARY KEY (formtype_code, property_code));
CREATE TABLE lui_t_form (app_code text, code text, formtype_code text NOT NULL, formgroup_code text, version_number integer,
  PRIMARY KEY (app_code, code));
-- config_code: the parent configuration whose values this one inherits
CREATE TABLE lui_t_config (app_code text, form_code text, code text, name text NOT NULL, config_code text,
  PRIMARY KEY (app_code, form_code, code));
CREATE TABLE lui_t_element (app_code text, form_code text, code text, name text NOT NULL DEFAULT '', etype text NOT NULL,
  seq integer NOT NULL, element_code text, PRIMARY KEY (app_code, form_code, code));
CREATE TABLE lui_t_value (app_code text NOT NULL, form_code text, config_code text, element_code text, property_code text NOT NULL,
  value text, is_multilang text NOT NULL DEFAULT 'N');
CREATE UNIQUE INDEX lui_i_value ON lui_t_value (app_code, coalesce(form_code, ''), coalesce(config_code, ''), coalesce(element_code, ''), property_code);

-- Data types and their conversions
CREATE TABLE lui_t_datatype (app_code text, lui_datatype text, name text, alphabet_or_format text NOT NULL DEFAULT 'A',
  tl_select_clause text NOT NULL DEFAULT 'N', tl_where_clause text NOT NULL DEFAULT 'N', tl_order_by_clause text NOT NULL DEFAULT 'N',
  empty_string_from_lui_mode text NOT NULL DEFAULT 'NULL', empty_string_special_symbol text, null_special_symbol text,
  PRIMARY KEY (app_code, lui_datatype));
CREATE TABLE lui_t_datatype_comp_op (app_code text, lui_datatype text, operator_code text, sign text, name text, icon text,
  dbms_type text NOT NULL DEFAULT 'any', seq integer NOT NULL, markov_exp text, markov_seq integer, predicate_constructor text,
  qbe_constructor text, function4column text, function4criteria text, PRIMARY KEY (app_code, lui_datatype, operator_code, dbms_type));
CREATE TABLE lui_t_dbms_type (code text PRIMARY KEY, name text, dummy_query text NOT NULL, empty_string_is_null text NOT NULL DEFAULT 'N',
  datatype_ident text NOT NULL DEFAULT 'NAME', for_update_of text);
CREATE TABLE lui_t_dbms_datatype (dbms_type text REFERENCES lui_t_dbms_type, dbms_datatype text, name text, numeric_code integer NOT NULL,
  PRIMARY KEY (dbms_type, dbms_datatype));
CREATE TABLE lui_t_data_convert (app_code text, lui_datatype text, dbms_type text, dbms_datatype text, to_lui text, from_lui text,
  to_lui_by_format text, from_lui_by_format text, is_default text NOT NULL DEFAULT 'N', is_default4dbms2lui text NOT NULL DEFAULT 'N',
  PRIMARY KEY (app_code, lui_datatype, dbms_type, dbms_datatype));
CREATE TABLE lui_t_dtdbc (app_code text, code text, name text, PRIMARY KEY (app_code, code));
CREATE TABLE lui_t_alphabet (app_code text, code text, name text, final_check text, PRIMARY KEY (app_code, code));
CREATE TABLE lui_t_alphabet_rule (app_code text, alphabet_code text, seq integer, pattern text, correction text, error_code text,
  PRIMARY KEY (app_code, alphabet_code, seq));

-- Add-ons
CREATE TABLE lui_t_addon (app_code text, code text, form_type text, form_code text, config_code text, icon text,
  name text NOT NULL DEFAULT '', description text NOT NULL DEFAULT '', is_active text NOT NULL DEFAULT 'Y', PRIMARY KEY (app_code, code));
CREATE TABLE lui_t_addon2form (app_code text, addon_code text, form_code text, config_code text, formtype_code text,
  keys text NOT NULL DEFAULT '[]', title text, parent text, is_auto text NOT NULL DEFAULT 'N', list_is_toolbar text NOT NULL DEFAULT 'N',
  list_is_button text NOT NULL DEFAULT 'N', PRIMARY KEY (app_code, addon_code, form_code, config_code));
CREATE TABLE lui_t_addon_filetype (app_code text, addon_code text, filetype_code text, PRIMARY KEY (app_code, addon_code, filetype_code));

-- Users: preferences, configurations, rights (a right is granted to a PostgreSQL role the user is a member of)
CREATE TABLE lui_t_user_pref (user_name text NOT NULL, app_code text NOT NULL, form_code text, config_code text, usrcfg_id bigint,
  element_code text, workplace text NOT NULL DEFAULT '', property_code text NOT NULL, value text,
  pk text GENERATED ALWAYS AS (user_name||'.'||app_code||'.'||coalesce(form_code, '')||'.'||coalesce(config_code, '')||'.'||
    coalesce(usrcfg_id::text, '')||'.'||coalesce(element_code, '')||'.'||workplace||'.'||property_code) STORED UNIQUE);
CREATE TABLE lui_t_user_config (id bigint GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, name text, user_name text, parent_app text,
  parent_form text, parent_config text, menu_appr text NOT NULL DEFAULT 'N', order_by text);
CREATE TABLE lui_t_user_condition (usrcfg_id bigint REFERENCES lui_t_user_config ON DELETE CASCADE, column_code text, condition text,
  row_number integer);
CREATE TABLE lui_t_right (app_code text, role_code text, objtype text, obj text, rght text, PRIMARY KEY (app_code, role_code, objtype, obj, rght));

-- Sessions and tasks
CREATE TABLE lui_t_session (id bigint PRIMARY KEY, app_code text, start_datetime lui_d_datetime, end_datetime lui_d_datetime,
  user_name text, session_property text, client_hostname text, lui_server text, task_code text, terminated_by text);
CREATE TABLE lui_t_session_log (id bigint PRIMARY KEY, session_id bigint, event_type text, event_datetime lui_d_datetime,
  event_text text, event_property text, form text);
-- frequency: ONCE, PAUSE (run_time after the end), DAILY (at run_time), WEEKLY (ISO day run_day), MONTHLY (day run_day)
CREATE TABLE lui_t_task (app_code text, code text, name text, status text NOT NULL DEFAULT 'DISABLE', frequency text NOT NULL DEFAULT 'ONCE',
  run_day integer, run_time interval, next_start lui_d_datetime, last_start lui_d_datetime, last_session_id bigint, lui_server text,
  lui_server_only4 text, terminate_mode text, terminated_by text, started_by text, form_code text, config_code text, params text,
  action_before text, main_query text, action_after text, action_for_row text, action_for_row_exception text, action_for_exception text,
  progress_bar_title text, progress_bar_percent_text text, progress_bar_work_text text,
  db_url text, db_mode text, db_username text, db_password text, db_schema text, PRIMARY KEY (app_code, code));
CREATE VIEW lui_v_task AS SELECT app_code, code, status, frequency, run_day, run_time, next_start, last_start, last_session_id,
  coalesce(terminate_mode, '') terminate_mode, terminated_by FROM lui_t_task;
CREATE TABLE lui_t_dummy_commit (dummy text);

-- Chart data groups: grouping columns per drill level, aggregates, conversions to and from the chart
CREATE TABLE lui_t_dg (id bigint PRIMARY KEY, app_code text, name text, chart_type text NOT NULL);
CREATE TABLE lui_t_dg_group (dg_id bigint REFERENCES lui_t_dg, col_no integer, level_no integer NOT NULL, expression text NOT NULL,
  lui_datatype text NOT NULL DEFAULT 'CHAR', PRIMARY KEY (dg_id, col_no));
CREATE TABLE lui_t_dg_agg (dg_id bigint REFERENCES lui_t_dg, n integer, expression text NOT NULL, PRIMARY KEY (dg_id, n));
-- gora: TO_CHART (src_datatype of the column) or FROM_CHART (res_datatype); dg_id null = every data group
CREATE TABLE lui_t_dg_function (dg_id bigint, gora text NOT NULL, dbms_type text NOT NULL, src_datatype text, res_datatype text,
  sql_expression text NOT NULL);

-- Collections "KEY:VALUE;KEY2:VALUE2;" (";" inside a value is written "#$"); text of another form is no collection
CREATE FUNCTION lui_f_collection2table(p_coll text) RETURNS TABLE (key text, value text) LANGUAGE sql IMMUTABLE AS $$
  SELECT m[1], replace(m[2], '#$', ';') FROM regexp_matches(p_coll, '([^:;]*):([^;]*);', 'g') m
   WHERE p_coll ~ '^([^:;]*:[^;]*;)+$'
$$;

CREATE FUNCTION lui_f_collection(p_coll text, p_key text, p_value text) RETURNS text LANGUAGE sql IMMUTABLE AS $$
  SELECT string_agg(k||':'||replace(coalesce(v, ''), ';', '#$')||';', '' ORDER BY n) FROM (
    SELECT key k, CASE WHEN key = p_key THEN p_value ELSE value END v, n FROM lui_f_collection2table(p_coll) WITH ORDINALITY t(key, value, n)
    UNION ALL
    SELECT p_key, p_value, 2147483647 WHERE NOT EXISTS (SELECT 1 FROM lui_f_collection2table(p_coll) c WHERE c.key = p_key)) x
$$;

-- Text of a language in an NLS collection "ENG:text;RUS:текст;": the language, then its parent languages, then the default one
CREATE FUNCTION nls(p_text text, p_lang text, p_app text) RETURNS text LANGUAGE plpgsql STABLE AS $$
DECLARE
  l text := coalesce(nullif(p_lang, ''), (SELECT code FROM lui_t_language WHERE app_code = p_app AND enable = 'Y' ORDER BY is_def DESC, code LIMIT 1));
  r text;
  n integer := 0;
BEGIN
  IF p_text IS NULL OR p_text !~ '^([^:;]*:[^;]*;)+$' THEN RETURN p_text; END IF;
  WHILE l IS NOT NULL AND n < 16 LOOP
    SELECT value INTO r FROM lui_f_collection2table(p_text) WHERE key = l;
    IF r <> '' THEN RETURN r; END IF;
    SELECT nullif(language_code, '') INTO l FROM lui_t_language WHERE app_code = p_app AND code = l;
    n := n + 1;
  END LOOP;
  RETURN coalesce(nullif((SELECT t.value FROM lui_f_collection2table(p_text) t JOIN lui_t_language g ON g.code = t.key
                           WHERE g.app_code = p_app AND g.is_def = 'Y' LIMIT 1), ''), r);
END $$;

-- The same for the connection's application and language (settings lui.app and lui.lang)
CREATE FUNCTION nls(p_text text, p_lang text) RETURNS text LANGUAGE sql STABLE AS $$
  SELECT nls(p_text, p_lang, coalesce(nullif(current_setting('lui.app', true), ''), 'LUI'))
$$;

CREATE FUNCTION nls(p_text text) RETURNS text LANGUAGE sql STABLE AS $$
  SELECT nls(p_text, current_setting('lui.lang', true))
$$;

-- Creates the PostgreSQL roles that lui_t_right names and that do not exist yet; returns their number
CREATE FUNCTION lui_r_refresh_roles() RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
  r text;
  n integer := 0;
BEGIN
  FOR r IN SELECT DISTINCT role_code FROM lui_t_right WHERE role_code NOT IN (SELECT rolname FROM pg_roles) LOOP
    EXECUTE format('CREATE ROLE %I NOLOGIN', r);
    n := n + 1;
  END LOOP;
  RETURN n;
END $$;

-- 'Y' when a role of p_user holds a right matching (objtype, obj as LIKE pattern, right; p_right may be a pattern)
CREATE FUNCTION lui_f_get_effective_right(p_objtype text, p_obj text, p_right text, p_user text, p_app text) RETURNS text LANGUAGE sql STABLE AS $$
  SELECT CASE WHEN EXISTS (SELECT 1 FROM lui_t_right r JOIN pg_roles g ON g.rolname = r.role_code
    WHERE r.app_code = p_app AND r.objtype = p_objtype AND p_obj LIKE r.obj AND r.rght LIKE p_right
      AND CASE WHEN EXISTS (SELECT 1 FROM pg_roles u WHERE u.rolname = p_user) THEN pg_has_role(p_user, r.role_code, 'MEMBER') END)
  THEN 'Y' ELSE 'N' END
$$;

CREATE FUNCTION lui_f_get_application_property(p_app text, p_code text) RETURNS text LANGUAGE sql STABLE AS $$
  SELECT coalesce(value, def_value) FROM lui_t_application_property WHERE app_code = p_app AND code = p_code
$$;

-- Metadata value of a form (p_element null) or element, inherited along the parent configurations
CREATE FUNCTION lui_f_get_value(p_app text, p_form text, p_config text, p_property text, p_element text) RETURNS text LANGUAGE sql STABLE AS $$
  WITH RECURSIVE c(code, depth) AS (
    SELECT p_config, 0
    UNION ALL
    SELECT f.config_code, c.depth + 1 FROM c JOIN lui_t_config f ON f.app_code = p_app AND f.form_code = p_form AND f.code = c.code
     WHERE f.config_code IS NOT NULL AND c.depth < 16)
  SELECT CASE WHEN v.is_multilang = 'Y' THEN nls(v.value) ELSE v.value END FROM c JOIN lui_t_value v ON v.app_code = p_app
     AND v.form_code = p_form AND v.config_code = c.code AND v.property_code = p_property AND v.element_code IS NOT DISTINCT FROM nullif(p_element, '')
   ORDER BY c.depth LIMIT 1
$$;

-- Data types of an application: its own and those of LUI it does not redefine
CREATE FUNCTION lui_f_get_data_types4app(p_app text) RETURNS TABLE (app_code text, lui_datatype text, name text, alphabet_or_format text,
  tl_select_clause text, tl_where_clause text, tl_order_by_clause text, empty_string_from_lui_mode text, empty_string_special_symbol text,
  null_special_symbol text) LANGUAGE sql STABLE AS $$
  SELECT DISTINCT ON (d.lui_datatype) d.app_code, d.lui_datatype, d.name, d.alphabet_or_format, d.tl_select_clause, d.tl_where_clause,
    d.tl_order_by_clause, d.empty_string_from_lui_mode, d.empty_string_special_symbol, d.null_special_symbol
  FROM lui_t_datatype d WHERE d.app_code IN (p_app, 'LUI') ORDER BY d.lui_datatype, d.app_code <> p_app
$$;

-- Conversion between a LUI data type and a DBMS data type: the application's own, else that of LUI
CREATE FUNCTION lui_f_get_data_convert4app(p_app text, p_dbms_type text, p_dbms_datatype text, p_lui_datatype text) RETURNS TABLE (
  is_default4dbms2lui text, dbms_type text, dbms_datatype text, to_lui text, from_lui text, to_lui_by_format text, from_lui_by_format text,
  is_default text) LANGUAGE sql STABLE AS $$
  SELECT c.is_default4dbms2lui, c.dbms_type, c.dbms_datatype, c.to_lui, c.from_lui, c.to_lui_by_format, c.from_lui_by_format, c.is_default
  FROM lui_t_data_convert c WHERE c.app_code IN (p_app, 'LUI') AND c.dbms_type = p_dbms_type AND c.dbms_datatype = p_dbms_datatype
     AND c.lui_datatype = p_lui_datatype ORDER BY c.app_code <> p_app LIMIT 1
$$;

-- Next start of a task after p_last; null for ONCE and unknown frequencies
CREATE FUNCTION lui_f_get_next_task_start(p_frequency text, p_run_day integer, p_run_time interval, p_last lui_d_datetime)
  RETURNS lui_d_datetime LANGUAGE sql STABLE AS $$
  SELECT (CASE WHEN p_frequency = 'PAUSE' THEN p_last + p_run_time WHEN t > p_last THEN t ELSE t + step END)::lui_d_datetime
  FROM (SELECT CASE p_frequency WHEN 'DAILY' THEN date_trunc('day', p_last)
                 WHEN 'WEEKLY' THEN date_trunc('week', p_last) + (p_run_day - 1) * interval '1 day'
                 WHEN 'MONTHLY' THEN date_trunc('month', p_last) + (p_run_day - 1) * interval '1 day' END + coalesce(p_run_time, interval '0') t,
               CASE p_frequency WHEN 'WEEKLY' THEN interval '7 days' WHEN 'MONTHLY' THEN interval '1 month' ELSE interval '1 day' END step) x
$$;

-- Asks a claimed or running task to end (p_mode BREAK, ABORT or STOP); returns the number of tasks asked
CREATE FUNCTION lui_r_stop_async_task(p_app text, p_code text, p_mode text, p_by text) RETURNS integer LANGUAGE sql AS $$
  WITH u AS (UPDATE lui_t_task SET terminate_mode = p_mode, terminated_by = p_by
              WHERE app_code = p_app AND code = p_code AND status IN ('PREPARE', 'RUN') RETURNING 1)
  SELECT count(*)::integer FROM u
$$;

-- A task claimed again starts without the stop request of its previous run
CREATE FUNCTION lui_f_task_claim() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
  NEW.terminate_mode := NULL;
  NEW.terminated_by := NULL;
  RETURN NEW;
END $$;
CREATE TRIGGER lui_g_task_claim BEFORE UPDATE OF status ON lui_t_task FOR EACH ROW
  WHEN (NEW.status = 'PREPARE' AND OLD.status <> 'PREPARE') EXECUTE FUNCTION lui_f_task_claim();

-- Clauses of a data group's chart query at a drill level: 'chart_code' (chart type, "3D" for two axes), 'xycol' (collection
-- column number:LUI data type of the axes), 'select' (select list of axes and aggregates), ' ' (axes only), 'group by'
CREATE FUNCTION lui_f_dg_get_clause4chart(p_kind text, p_dg_id bigint, p_level integer) RETURNS text LANGUAGE sql STABLE AS $$
  SELECT CASE lower(p_kind)
    WHEN 'chart_code' THEN max(d.chart_type)||CASE WHEN count(g.col_no) = 2 THEN '3D' ELSE '' END
    WHEN 'xycol' THEN string_agg(g.col_no||':'||g.lui_datatype||';', '' ORDER BY g.col_no)
    WHEN 'select' THEN 'select '||string_agg(g.expression, ',' ORDER BY g.col_no)||
      coalesce((SELECT ','||string_agg(a.expression, ',' ORDER BY a.n) FROM lui_t_dg_agg a WHERE a.dg_id = p_dg_id), '')
    WHEN ' ' THEN ' '||string_agg(g.expression, ',' ORDER BY g.col_no)
    WHEN 'group by' THEN ' group by '||string_agg(g.expression, ',' ORDER BY g.col_no) END
  FROM lui_t_dg d LEFT JOIN lui_t_dg_group g ON g.dg_id = d.id AND g.level_no = p_level WHERE d.id = p_dg_id
$$;

CREATE FUNCTION lui_f_dg_get_expression4group(p_dg_id bigint, p_col_no integer) RETURNS text LANGUAGE sql STABLE AS $$
  SELECT expression FROM lui_t_dg_group WHERE dg_id = p_dg_id AND col_no = p_col_no
$$;

CREATE FUNCTION lui_f_dg_get_expression4agg(p_dg_id bigint, p_n integer) RETURNS text LANGUAGE sql STABLE AS $$
  SELECT expression FROM lui_t_dg_agg WHERE dg_id = p_dg_id AND n = p_n
$$;

-- Conversions with "{COLUMN}" for a data group: its own ones override the common ones
CREATE FUNCTION lui_f_dg_get_function_list(p_dg_id bigint) RETURNS TABLE (sql_expression text, gora text, dbms_type text, src_datatype text,
  res_datatype text) LANGUAGE sql STABLE AS $$
  SELECT DISTINCT ON (f.gora, f.dbms_type, f.src_datatype, f.res_datatype) f.sql_expression, f.gora, f.dbms_type, f.src_datatype, f.res_datatype
  FROM lui_t_dg_function f WHERE f.dg_id = p_dg_id OR f.dg_id IS NULL
  ORDER BY f.gora, f.dbms_type, f.src_datatype, f.res_datatype, f.dg_id IS NULL
$$;

/*
 * Collects string keys shared across the service-flow code: property names for flow definitions,
 * nodes, variables, data mappings, notifications and tasks, entity identifiers prefixed isc_, and
 * runtime cache flags. Several keys share a value, such as TYPE and ELEMENT_TYPE, or DATASCHEMA
 * and DATA_SCHEMA, so either name reaches the same entry.
 */
package kd.isc.iscb.platform.core.sf;

/**
 * Fields declared in an interface are implicitly public, static and final, so each key here is a
 * compile-time constant.
 */
public interface Const {
	String DEFINE_JSON_TAG = "define_json_tag";
	/**
	 * The value ends with a full-width colon, so text appended directly to it needs no extra
	 * separator.
	 */
	String PROC_JOB_TITLE_PREFIX = "集成服务流程：";
	// proc_inst_id不存在的标识
	String RUNTIME_PROP_NO_PROC_INST = "NO_PROC_INST";
	// 节点上设置的运行时缓存参数
	String SAVE_STATE_ON_SUCCESS = "save_state_on_success";
	String WAIT_FOR_ON_FAILED = "wait_for_on_failed";
	String WAIT_FOR_PREMISE = "wait_for_premise";

	// 页面上按钮的key
	String BTN_OK = "btnok";

	String FLOW = "flow";
	String FLOW_ID = "flow_id";
	String RELEASED_ID = "released_id";
	String ID = "id";
	String TITLE = "title";
	String SUB_FLOW = "sub_flow";
	String CONDITION = "condition";
	String WAITING_SCHEDULE = "waiting_schedule";
	String SCRIPT = "script";
	String IS_SUB_FLOW = "is_sub_flow";
	String SUB_ID = "sub_id";
	String VERSION = "version";

	/*** 变量设置相关属性 ***/
	String IS_OUTPUT = "is_output";
	String IS_INPUT = "is_input";
	String DEFAULT_VALUE = "default_value";
	String IS_ARRAY = "is_array";
	/**
	 * Same value as ELEMENT_TYPE, so both names address one key.
	 */
	String TYPE = "type";
	String NAME = "name";
	String CATEGORY = "category";

	// 流程节点定义数据
	String DIAGRAM = "diagram";
	// 节点绑定的资源数据
	String RESOURCES = "resources";
	// 流程所用变量相关数据
	String VARIABLES = "variables";

	String PROC_DIGEST = "proc_digest";

	String INIT_MODE = "INIT_MODE";

	/**
	 * 
	 * 流程定义相关属性
	 */
	String LOG_LEVEL = "loglevel";
	String EDITABLE = "editable";
	String COUNT = "count";
	String TRANS = "trans";
	String ACTS = "acts";

	/**
	 * 控件相关属性
	 */
	String CTRL_EDITOR = "editor";
	String ELEMENT_TYPE = "type";

	/**
	 * 流程节点数据相关属性
	 */
	String DEFINE = "define";
	String NODES = "nodes";
	String LINKS = "links";

	/**
	 * ENTITY, INIT_MODE and CURRENT_TOTAL_COUNT have upper-case values, so a case-sensitive lookup
	 * with a lower-case literal will not match them.
	 */
	String ENTITY = "ENTITY";
	String STATE = "state";

	// 结果数据tag
	String CONTEXT_TAG = "context_tag";
	// 结果数据number
	String NUMBER = "number";

	/**
	 * 数据映射相关属性
	 **/
	String SRC_VAR = "src_var";
	String TAR_VAR = "tar_var";
	String EXECUTION_VAR = "execution_var";
	String STATE_VAR = "state_var";
	String SOURCE_SCHEMA = "source_schema";

	String TARGET_SCHEMA = "target_schema";

	String ERROR_TYPE = "error_type";

	// 数据映射
	String DATA_COPY = "data_copy";

	/**
	 * 数据类型
	 **/
	String DATA_TYPE = "data_type";

	/**
	 * Shares the value data_schema with DATA_SCHEMA below.
	 */
	String DATASCHEMA = "data_schema";

	/**
	 * 事件属性
	 */
	String BILLEVENTS = "bill_events";
	// 平台变量相关属性
	String VARIABLES_VALUE = "variables_value";
	// 流程的配置实体
	String ISC_SERVICE_FLOW = "isc_service_flow";

	String ISC_SERVICE_FLOW_R = "isc_service_flow_r";

	// 表结构定义实体
	String ISC_METADATA_SCHEMA = "isc_metadata_schema";
	// 流程的全名
	String FULL_NUMBER = "full_number";

	String DESCRIPTION = "description";

	String FIELD = "field";

	String DATA_SCHEMA = "data_schema";

	String PROXY_USER = "proxy_user";

	String START_TIME = "start_time";

	String END_TIME = "end_time";

	/**
	 * 任务属性
	 */

	// 调度定时任务
	String CRON_EXPR = "cron_expr";
	// 执行间隔
	String INTERVAL = "interval";

	/**
	 * This is a property key, while ISC_VALUE_CONVER_RULE below, with the same stem, is the entity
	 * identifier.
	 */
	String VALUE_CONVER_RULE = "value_conver_rule";

	// 属性取值规则
	String ISC_VALUE_CONVER_RULE = "isc_value_conver_rule";
	/**
	 * 
	 * 通知节点的配置属性
	 */
	String TARGET_SYSTEM = "target_system";

	String NOTICE_METHOD = "notice_method";

	String MSG_TITLE = "msg_title";

	String MSG_CONTENT = "msg_content";

	// 通知人
	String RECIPIENT = "recipient";

	// 非ERP通知对象
	String RECIPIENT_NOTERP = "recipient_noterp";

	// ERP通知对象变量
	String RECIPIENTVAR_ERP = "recipientvar_erp";

	// 非ERP通知对象变量
	String RECIPIENTVAR_NOTERP = "recipientvar_noterp";

	// 简单类型变量
	String ISC_TYPE_SIMPLE_VALUE = "isc_type_simple_value";

	// 选择器实体
	String SELECTOR_ENTRY = "selector_entry";

	// 流程列表数据中生成流程实例的ID的列名
	String PROC_INST_ID = "proc_inst_id";

	/**
	 * Unlike the other keys, this value begins with a dollar sign, which sets it apart from
	 * lower-case tag keys such as context_tag.
	 */
	String TAG = "$tag";

	// 赋值变量
	String ASSIGNMENT_VAR = "assignment_var";

	// 数据映射表实体
	String ISC_DATA_COPY = "isc_data_copy";

	// 数据映射应用场景
	String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";

	// MQ订阅
	String MQ_SUBSCRIBER = "mq_subscriber";

	// 流程监控记录实体名称
	String ISC_SF_PROC_INST = "isc_sf_proc_inst";

	/**
	 * Entity identifier counterpart of MQ_SUBSCRIBER, differing only by the isc_ prefix.
	 */
	String ISC_MQ_SUBSCRIBER = "isc_mq_subscriber";

	String DATA_SOURCE = "data_source";

	String FILTER_TYPE = "filter_type";

	// 对外提供API
	String ISC_APIC_FOR_EXTERNAL_API = "isc_apic_for_external_api";

	String DISABLE_TRACE = "disable_trace";

	// MQ发布
	String ISC_MQ_PUBLISHER = "isc_mq_publisher";

	// 增量比对
	String ISC_DATA_COMP = "isc_data_comp";

	// 变量定义列表
	String ACT_LIST = "act_list";

	// 获取属性
	String GET_PROPERTY = "get_property";

	// 自动保存
	String AUTO_SAVE_TIME = "auto_save_time";

	String FIXED = "fixed";

	// rpa流程列表
	String RPA_FLOW_LIST = "rpa_flow_list";

	String RPA_FLOW_ID = "rpa_flow_id";

	String RPA_TASK_ID = "rpa_task_id";

	/**
	 * The value log_record_count differs from the constant's name, so search by value when tracing
	 * where the setting is stored.
	 */
	String MAX_LOG_RECORD_COUNT = "log_record_count";

	String CURRENT_TOTAL_COUNT = "CURRENT_TOTAL_COUNT";

	String EXE_JOB_USER = "exe_job_user";

	// 自定义事件
	String ISC_USER_DEFINED_EVENT = "isc_user_defined_event";

	/**
	 * Built from ISC_USER_DEFINED_EVENT plus a slash, giving isc_user_defined_event/; it stays a
	 * compile-time constant because both operands are constants.
	 */
	String ISC_USER_DEFINED_EVENT_PREFIX = ISC_USER_DEFINED_EVENT + "/";

	// 定义参数结果是map
	String RESULT_IS_MAP = "resultismap";

	String IS_SAFE_MODE = "is_safe_mode";

	String JOB_MUTEX_ID = "job_mutex_id";
	String ISC_APIC_WEBAPI = "isc_apic_webapi";
}

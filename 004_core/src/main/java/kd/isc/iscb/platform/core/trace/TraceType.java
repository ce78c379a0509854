/*
 * Catalog of trace type names, each with a display label, the entity a traced item refers to, and
 * optional extra details. Trace rows store a type as its enum name, and the static getEntity,
 * getLabel and getExtInfo helpers turn such a stored name back into a constant, falling back when
 * the name is unknown. Every constant overrides label. Only some override entity or getExtInfo;
 * the defaults give no entity and an empty map. getTime formats an elapsed time in milliseconds
 * with Chinese unit names.
 */
package kd.isc.iscb.platform.core.trace;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Map;

import kd.isc.iscb.platform.core.sf.runtime.ActivitySync;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.flow.core.FlowRuntime;

public enum TraceType {

    /**
     * Several constants share one entity; for example, NEW_JOB and EXE_JOB both point at
     * isc_job_inst.
     */
    NEW_JOB {
        public String label() {
            return "新建后台任务";
        }

        protected String entity() {
            return "isc_job_inst";
        }
    },
    EXE_JOB {
        public String label() {
            return "执行后台任务";
        }

        protected String entity() {
            return "isc_job_inst";
        }
    },

    NEW_SFP {
        public String label() {
            return "新建服务流程实例";
        }

        protected String entity() {
            return "isc_sf_proc_inst";
        }
    },
    EXE_SFP {
        public String label() {
            return "执行服务流程实例";
        }

        protected String entity() {
            return "isc_sf_proc_inst";
        }

        // The only constant with extra info. It loads the flow runtime for the definition ID and
        // asks ActivitySync for the details of the tag; number is not used.
        protected Map<String, Object> getExtInfo(String number, long defId, String tag) {
            FlowRuntime runtime = ProcessRuntime.loadRuntime(defId);
            return ActivitySync.getTraceInfo(runtime, tag);
        }
    },
    SFP_TW {
        public String label() {
            return "服务流程时间等待";
        }

        protected String entity() {
            return "isc_sf_proc_inst";
        }
    },
    TM_SFP {
        public String label() {
            return "撤销服务流程实例";
        }

        protected String entity() {
            return "isc_sf_proc_inst";
        }
    },
    REDO_SFP {
        public String label() {
            return "重试服务流程实例";
        }

        protected String entity() {
            return "isc_sf_proc_inst";
        }
    },
    JUMP_SFP {
        public String label() {
            return "流程实例跳转";
        }

        protected String entity() {
            return "isc_sf_proc_inst";
        }
    },
    IGN_SFP {
        public String label() {
            return "忽略活动实例";
        }

        protected String entity() {
            return "isc_sf_proc_inst";
        }
    },
    EXE_SFF {
        public String label() {
            return "执行服务流程(F)";
        }

        protected String entity() {
            return "isc_service_flow_r";
        }
    },

    NEW_DCE {
        public String label() {
            return "新建数据集成任务";
        }

        protected String entity() {
            return "isc_data_copy_execution";
        }
    },
    EXE_DCE {
        public String label() {
            return "执行数据集成(E)";
        }

        protected String entity() {
            return "isc_data_copy_execution";
        }
    },
    EXE_DCS {
        public String label() {
            return "执行数据集成(S)";
        }

        protected String entity() {
            return "isc_data_copy";
        }
    },
    EXE_DCT {
        public String label() {
            return "执行数据集成(T)";
        }

        protected String entity() {
            return "isc_data_copy_trigger";
        }
    },

    NEW_DCB {
        public String label() {
            return "新建数据集成分批";
        }

        protected String entity() {
            return "isc_data_copy_taskstage";
        }
    },
    EXE_DCB {
        public String label() {
            return "执行数据集成分批";
        }

        protected String entity() {
            return "isc_data_copy_taskstage";
        }
    },

    /**
     * Overrides the one-argument entity instead of entity(), so the entity comes from each number
     * rather than being fixed.
     */
    EXE_APIF {
        public String label() {
            return "执行API(F)";
        }

        // 实体名取 number 中第一个 '/' 之前的部分
        protected String entity(String number) {
            // A number without '/' yields null. For example, "isc_a/123" gives "isc_a".
            int index = number.indexOf('/');
            return index < 0 ? null : number.substring(0, index);
        }
    },
    /**
     * Overrides only label, so entity lookups for this type give null, as they do for HTTP and the
     * entry-point types below.
     */
    EXE_RPC {
        public String label() {
            return "执行通用RPC";
        }

    },
    EXE_APIL {
        public String label() {
            return "执行API(L)";
        }

        protected String entity() {
            return "isc_apic_log";
        }
    },
    HTTP {
        public String label() {
            return "Web访问";
        }
    },

    XMQC {
        public String label() {
            return "外部MQ消费消息";
        }

        protected String entity() {
            return "isc_mq_data_received";
        }
    },
    XMQP {
        public String label() {
            return "外部MQ发布消息";
        }

        protected String entity() {
            return "isc_mq_data_published";
        }
    },
    XMQP2 {
        public String label() {
            return "重发外部MQ消息";
        }

        protected String entity() {
            return "isc_mq_data_published";
        }
    },
    XMQB {
        public String label() {
            return "外部MQ触发单据操作";
        }

        protected String entity() {
            return "isc_mq_bill_data_task";
        }
    },

    IMQC {
        public String label() {
            return "内部MQ调用";
        }

        protected String entity() {
            return "isc_mq_starter_log";
        }
    },

    //API-BOTP
    IERP_BOTP{
        public String label() {
            return "本地BOTP";
        }
    },
    EAS_BOTP {
        public String label() {
            return "EAS-BOTP";
        }
    },

    //API-MQ
    MQ {
        public String label() {
            return "消息触发";
        }
    },

    //微服务
    MSVC {
        public String label() {
            return "微服务";
        }
    },

    //远程访问
    OAPI {
        public String label() {
            return "开放平台";
        }
    },

    FRONT {
        public String label() {
            return "前端操作";
        }
    },
    TIMER {
        public String label() {
            return "定时执行";
        }
    },
    EVENT {
        public String label() {
            return "事件触发";
        }
    },
    UNIT {
        public String label() {
            return "单元测试";
        }
    },
    CALLBACK {
        public String label() {
            return "连接器回调";
        }
    },
    UNDEFINED {
        public String label() {
            return "未定义";
        }
    };

    public abstract String label();

    /**
     * Default for constants with no fixed entity. entity(String) calls this, so a constant that
     * overrides only entity() still answers getEntity.
     */
    protected String entity() {
        return null;
    }

    /**
     * getEntity calls this overload; among the constants here, only EXE_APIF overrides it.
     */
    protected String entity(String number) {
        return entity();
    }

    protected Map<String, Object> getExtInfo(String number, long defId, String tag){
        return Collections.emptyMap();
    }

    /**
     * On any exception, such as an unknown or null name in valueOf, the type string itself is
     * returned. So "FOO" gives "FOO", while a known type with no entity gives null.
     */
    public static String getEntity(String type, String number) {
        try {
            return valueOf(type).entity(number);
        } catch (Exception ex) {
            return type;
        }
    }

    /**
     * An unknown name falls back to the stored type string as its label.
     */
    public static String getLabel(String type) {
        try {
            return valueOf(type).label();
        } catch (Exception ex) {
            return type;
        }
    }

    /**
     * Exceptions from the name lookup or from loading the flow runtime are swallowed and give an
     * empty map.
     */
    public static Map<String, Object> getExtInfo(String type, String number, long defId, String tag) {
        try {
            return valueOf(type).getExtInfo(number, defId, tag);
        } catch (Exception ex) {
            return Collections.emptyMap();
        }
    }

    /**
     * Uses the largest unit the value reaches: 999 gives "999 毫秒", 1500 gives "1.5秒", 90000 gives
     * "1.5分钟", and 5400000 gives "1.5小时". The pattern "#,###.0" keeps one decimal and groups
     * thousands, and negative values stay in milliseconds.
     */
    public static String getTime(int millis){
        if(millis < 1000)
            return millis + " 毫秒";
        else if(millis < 60000)
            return new DecimalFormat("#,###.0").format(millis/1000.0) + "秒";
        else if(millis < 3600000)
            return new DecimalFormat("#,###.0").format(millis/60000.0) + "分钟";
        else
            return new DecimalFormat("#,###.0").format(millis/3600000.0) + "小时";
    }
}

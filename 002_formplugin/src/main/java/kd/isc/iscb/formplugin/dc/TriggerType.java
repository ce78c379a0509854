/*
 * Describes the ways a data copy run can be started: manual, scheduled, event-driven and
 * message-driven. Each constant carries a sequence number, a display title, a code, a usage
 * scenario and a start pattern. The two static lookups translate a title into a code and a code
 * into a sequence number.
 */
package kd.isc.iscb.formplugin.dc;

public enum TriggerType {

    manual(0, "人工启动", "manual", "适用场景：调试或测试环境等同步时效要求很低的场景", "启动方式：点击“立即执行”按钮执行启动方案"),
    auto(1, "定时启动", "auto", "适用场景：集中在某个时间点，频率自定义，同步时效一般", "启动方式：按照定义执行计划，由系统自动调用执行"),
    event(2, "事件触发", "event", "适用场景：上下游业务有依赖等同步时效要求极高的场景", "启动方式：监听源对象事件，下发任务到连接器中触发执行"),
    message(3, "消息启动", "message", "适用场景：源系统数据来源为消息队列的场景", "启动方式：消息订阅主题中产生对应数据时启动");
    private int seq;
    private String title;
    private String code;
    private String useScenario;
    private String usePattern;

    TriggerType(int seq, String title, String code, String useScenario, String usePattern) {
        this.seq = seq;
        this.title = title;
        this.code = code;
        this.useScenario = useScenario;
        this.usePattern = usePattern;
    }

    public int getSeq() {
        return seq;
    }

    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }

    public String getUseScenario() {
        return useScenario;
    }

    public String getUsePattern() {
        return usePattern;
    }

    /**
     * Finds the constant whose Chinese display title equals the argument exactly. It returns null
     * when none match, including for a null title.
     */
    public static String getCodeByTitle(String title) {
        for (TriggerType typeInfo : TriggerType.values()) {
            if (typeInfo.getTitle().equals(title)) {
                return typeInfo.getCode();
            }
        }
        return null;
    }

    /**
     * Compares codes case-sensitively. An unknown or null code returns 0, which is also manual's
     * seq, so callers cannot tell a miss from manual.
     */
    public static int getSeqByCode(String code) {
        for (TriggerType typeInfo : TriggerType.values()) {
            if (typeInfo.getCode().equals(code)) {
                return typeInfo.getSeq();
            }
        }
        return 0;
    }

}

/*
 * Turns a service flow definition's JSON into a runnable Flow through FlowBuilderImpl, and loads
 * released definitions by id. parse builds the flow in a fixed order: variables first, because the
 * start node checks that its variable exists; then nodes, kept by id; then links, which resolve
 * their endpoints among those nodes. Every structural problem stops the build with an
 * IscBizException. The start node keeps its EventStarter under the attribute key STARTER, and
 * getStarter reads it back from the built flow.
 */
package kd.isc.iscb.platform.core.sf;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.platform.core.sf.runtime.n.WebApiApplication;
import kd.isc.iscb.platform.core.sf.util.ExprUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.i.builder.FlowBuilderImpl;
import kd.isc.iscb.util.misc.Json;

/**
 * Builds the runnable flow of a service flow definition (isc_service_flow or its released copy).
 */
public class ServiceFlowParser implements Const {
    /**
     * parse writes the start node's EventStarter under this attribute key, and getStarter reads it
     * back from there.
     */
    private static final String STARTER = "starter";

    public static Flow getFlow(long defId) {
        // This reads the released-copy entity, so defId is the id of a released record, such as
        // the RELEASED_ID value that a design record stores.
        DynamicObject def = BusinessDataServiceHelper.loadSingle(defId, ISC_SERVICE_FLOW_R);
        if (def == null) {
            throw new IscBizException("已发布的服务流程（id=" + defId + "）不存在。");
        }
        return parse(defId, def.getString(NAME), def.getString(DEFINE_JSON_TAG));
    }

    /**
     * The starter of the flow's start node; an event-started flow gives an
     * EventStarterParser.EventStarter.
     */
    public static Object getStarter(Flow flow) {
        // getStarter returns the first start node it finds. For a flow built by parse there is
        // exactly one; it returns null when no node is a start node.
        for (Node n : flow.getChildren()) {
            if (n.isStart()) {
                return n.getAttribute(STARTER);
            }
        }
        return null;
    }

    /**
     * The definition's variables, nodes (EventStart, WebAPI, End) and links through the flow
     * builder; throws what is wrong with it.
     */
    @SuppressWarnings("unchecked")
    public static Flow parse(long id, String title, String json) {
        // A null JSON text and a definition with no nodes entry are both rejected with the flow's
        // title in the message.
        Map<String, Object> define = json == null ? null : (Map<String, Object>) Json.toObject(json);
        if (define == null || define.get(NODES) == null) {
            throw new IscBizException("服务流程“" + title + "”没有流程定义。");
        }
        FlowBuilderImpl fb = new FlowBuilderImpl(String.valueOf(id), title);
        // Variables must exist before the nodes are built, because starter() looks up the start
        // node's variable through fb.getVariable.
        for (Map<String, Object> v : list(define, VARIABLES)) {
            String name = D.s(v.get(NAME));
            // The variable's name serves as both its id and its name. Its type is resolved from
            // the type text through DataTypes.
            VariableBuilder vb = fb.variable(name, name, D.s(v.get(TITLE)), DataTypes.get(D.s(v.get(TYPE))));
            vb.setDefaultValue(v.get(DEFAULT_VALUE));
            vb.setAttribute(IS_INPUT, D.x(v.get(IS_INPUT)));
            vb.setAttribute(IS_OUTPUT, D.x(v.get(IS_OUTPUT)));
        }
        // Node builders are kept by id so links can find their endpoints once every node exists.
        // If two nodes share an id, the later one replaces the earlier one in this map.
        Map<String, NodeBuilder> nodes = new HashMap<String, NodeBuilder>();
        int starts = 0;
        int ends = 0;
        for (Map<String, Object> n : list(define, NODES)) {
            NodeBuilder nb = fb.node(D.s(n.get(ID)), D.s(n.get(TITLE)));
            nodes.put(nb.getId(), nb);
            String type = D.s(n.get(ELEMENT_TYPE));
            // An EventStart node becomes the start node and carries the EventStarter built by
            // starter().
            if ("EventStart".equals(type)) {
                starts++;
                nb.asStart();
                nb.setAttribute(STARTER, starter(fb, n));
            } else if ("WebAPI".equals(type)) {
                // A WebAPI node compiles its URL parameters, request headers and request body as
                // value expressions, and its response-body entries as assignment targets. Blank
                // entries compile to null.
                nb.biz(new WebApiApplication(D.l(n.get(ISC_APIC_WEBAPI)), exprs(n, "web_url_params", ExprUtil::getter),
                        exprs(n, "web_req_header", ExprUtil::getter), exprs(n, "web_req_body", ExprUtil::getter),
                        exprs(n, "web_resp_body", ExprUtil::setter)));
            } else if ("End".equals(type)) {
                ends++;
                nb.asEnd();
            } else {
                // Any other element type rejects the whole definition.
                throw new IscBizException("节点“" + nb.getTitle() + "”的类型“" + type + "”不受支持。");
            }
        }
        // This check runs after every node has been counted. For example, two EventStart nodes, or
        // no End node, both fail.
        if (starts != 1 || ends == 0) {
            throw new IscBizException("服务流程“" + title + "”须有一个开始节点和至少一个结束节点。");
        }
        // Links are read after all nodes exist. A link whose from or to id matches no node fails
        // the parse.
        for (Map<String, Object> l : list(define, LINKS)) {
            NodeBuilder from = nodes.get(D.s(l.get("from")));
            NodeBuilder to = nodes.get(D.s(l.get("to")));
            if (from == null || to == null) {
                throw new IscBizException("连线“" + l.get(ID) + "”连接的节点不存在。");
            }
            fb.transition(D.s(l.get(ID)), from, to, null);
        }
        return fb.end();
    }

    /**
     * Checks that the node's assignment variable is declared and that its metadata schema record
     * exists, then bundles them with the raw node map.
     */
    private static EventStarterParser.EventStarter starter(FlowBuilderImpl fb, Map<String, Object> n) {
        String var = D.s(n.get(ASSIGNMENT_VAR));
        if (fb.getVariable(var) == null) {
            throw new IscBizException("开始节点的变量“" + var + "”未定义。");
        }
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(D.l(n.get(DATA_SCHEMA)), ISC_METADATA_SCHEMA);
        if (meta == null) {
            throw new IscBizException("开始节点的集成对象（id=" + n.get(DATA_SCHEMA) + "）不存在。");
        }
        return new EventStarterParser.EventStarter(var, n, meta);
    }

    /**
     * A LinkedHashMap keeps the JSON order of the entries. A missing key gives an empty map, and
     * each value is compiled by the function given, either getter or setter.
     */
    private static <T> Map<String, T> exprs(Map<String, Object> n, String key, Function<String, T> compile) {
        Map<String, T> map = new LinkedHashMap<String, T>();
        Map<?, ?> exprs = (Map<?, ?>) n.get(key);
        for (Map.Entry<?, ?> e : exprs == null ? new HashMap<>().entrySet() : exprs.entrySet()) {
            map.put(D.s(e.getKey()), compile.apply(D.s(e.getValue())));
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> define, String key) {
        Object v = define.get(key);
        // A missing key gives an empty list, so optional sections such as variables or links may
        // be left out.
        return v == null ? java.util.Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) v;
    }
}

// Plays the host's part for a person trying the program: reads commands (file named as the argument, else standard input), one a line, and prints what each shows.
package kd.isc.iscb.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.StandInServer;
import kd.isc.iscb.platform.core.dc.mq.SubscriberReceiver;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.script.Script;

public class HostRunner {

    private static final DBRoute ROUTE = DBRoute.of("ISCB");

    private static final Map<String, StandInServer> SERVERS = new HashMap<>();

    private static FormView form;

    public static void main(String[] args) throws Exception {
        BufferedReader in = args.length > 0 ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        DB.query(ROUTE, "select 1", null, rs -> null);
        JobEngine.start();
        SubscriberReceiver.start();
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(line.split("\\s+", 2)[0], args(line, 1));
            } catch (Throwable e) {
                StringBuilder sb = new StringBuilder("错误：");
                for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
                    if (t == e || t.getMessage() != null && sb.indexOf(t.getMessage()) < 0) {
                        sb.append(t == e ? "" : " <- ").append(t.getClass().getSimpleName()).append(": ").append(t.getMessage());
                    }
                }
                System.out.println(sb);
            }
            for (String shown : form == null ? new ArrayList<String>() : form.takeLog()) {
                System.out.println("  " + (shown.length() > 800 ? shown.substring(0, 800) + "…（共" + shown.length() + "字）" : shown).replace("\n", "\n    "));
            }
        }
        System.exit(0);
    }

    private static String args(String line, int n) {
        String[] p = line.trim().split("\\s+", n + 1);
        return p.length > n ? p[n] : "";
    }

    private static void run(String cmd, String rest) throws Exception {
        String[] a = rest.split("\\s+", 3);
        if (form(cmd, a, rest)) {
            return;
        }
        switch (cmd) {
        case "save":
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(a[0]);
            fill(obj, JSON.parseObject(args(rest, 1)));
            print(OperationServiceHelper.executeOperate("save", a[0], new DynamicObject[] { obj }));
            break;
        case "operate":
            print(OperationServiceHelper.executeOperate(a[1], a[0], new Object[] { pk(a[2]) }));
            break;
        case "sql":
            if (!rest.toLowerCase().startsWith("select")) {
                DB.execute(ROUTE, rest, null);
                System.out.println("完成");
                break;
            }
            DB.query(ROUTE, rest, null, rs -> {
                ResultSetMetaData md = rs.getMetaData();
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    sb.append(i > 1 ? "\t" : "").append(md.getColumnLabel(i));
                }
                System.out.println(sb);
                int n = 0;
                for (; rs.next(); n++) {
                    sb.setLength(0);
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        sb.append(i > 1 ? "\t" : "").append(rs.getObject(i));
                    }
                    System.out.println(sb);
                }
                System.out.println("(" + n + " 行)");
                return null;
            });
            break;
        case "task":
            Object task = Class.forName(rest).getDeclaredConstructor().newInstance();
            if (!(task instanceof AbstractTask)) {
                throw new IllegalArgumentException(rest + "不是调度任务类。");
            }
            ((AbstractTask) task).execute(RequestContext.get(), new HashMap<>());
            System.out.println("任务完成");
            break;
        case "script":
            print(Script.compile(rest).eval(new HashMap<>()));
            break;
        case "job":
            job(JobEngine.submit(a[0], a[1], a.length > 2 ? a[2] : null));
            break;
        case "serve":
            if (a.length < 2) {
                print(SERVERS.get(rest).getReceived());
                break;
            }
            StandInServer server = StandInServer.start(JSON.parseObject(new String(Files.readAllBytes(Paths.get(a[1])), StandardCharsets.UTF_8)));
            SERVERS.put(a[0], server);
            System.setProperty(a[0], server.getUrl());
            System.out.println(a[0] + "=" + server.getUrl());
            break;
        case "attach":
            if (!rest.isEmpty()) {
                a = rest.split("\\s+");
                AttachmentServiceHelper.add(a[0], pk(a[1]), a[2], a.length > 3 ? a[3] : null);
            }
            print(AttachmentServiceHelper.getAttachments());
            break;
        default:
            throw new IllegalArgumentException("未知命令：" + cmd);
        }
    }

    /** The form commands: what a person does on the open form (or the child form it opened). */
    private static boolean form(String cmd, String[] a, String rest) {
        if ("open".equals(cmd)) {
            boolean pk = a.length > 1 && !a[1].startsWith("{");
            String params = pk ? (a.length > 2 ? a[2] : null) : args(rest, 1);
            form = FormView.open(a[0], pk ? pk(a[1]) : null, params == null || params.isEmpty() ? null : JSON.parseObject(params));
            return true;
        }
        List<String> cmds = Arrays.asList("set", "entry", "click", "op", "row-click", "tree-click", "tree-expand", "event", "confirm", "child-closed", "close");
        if (!cmds.contains(cmd)) {
            return false;
        }
        if (form == null || form.isClosed()) {
            throw new KDBizException("没有打开的表单。");
        }
        FormView v = form.current();
        String value = args(rest, 1);
        switch (cmd) {
        case "set":
            v.setValue(a[0], value);
            break;
        case "entry":
            if ("add".equals(a[1])) {
                v.addRow(a[0], JSON.parseObject(a[2]));
            } else {
                v.deleteRow(a[0], Arrays.stream(a[2].split(",")).mapToInt(Integer::parseInt).toArray());
            }
            break;
        case "click":
            v.click(rest);
            break;
        case "op":
            v.invokeOperation(rest);
            break;
        case "row-click":
            v.rowClick(a[0], Arrays.stream(a[1].split(",")).mapToInt(Integer::parseInt).toArray());
            break;
        case "tree-click":
            v.treeClick(rest);
            break;
        case "tree-expand":
            v.treeExpand(rest);
            break;
        case "event":
            v.customEvent(a[0], value);
            break;
        case "confirm":
            v.confirm(a[0], MessageBoxResult.valueOf(a[1]));
            break;
        case "child-closed":
            Object data = JSON.parse(value);
            if (data instanceof JSONArray) {
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                for (Object o : (JSONArray) data) {
                    rows.add(new ListSelectedRow(((JSONObject) o).get("id"), ((JSONObject) o).getString("number")));
                }
                data = rows;
            }
            v.childClosed(a[0], data);
            break;
        default:
            v.close();
        }
        return true;
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (e.getValue() instanceof List) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (List<?>) e.getValue()) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else {
                obj.set(e.getKey(), e.getValue());
            }
        }
    }

    private static void job(long id) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        Map<String, Object> row;
        do {
            Thread.sleep(200);
            row = DB.query(ROUTE, "SELECT fid, fstate, ftitle, fprogress, fsummary, ferror FROM t_isc_job_inst WHERE fid=?", new Object[] { id }, rs -> {
                Map<String, Object> m = new LinkedHashMap<>();
                if (rs.next()) {
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        if (rs.getObject(i) != null) {
                            m.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                        }
                    }
                }
                return m;
            });
        } while (Arrays.asList("CREATED", "READY", "RUNNING").contains(row.get("fstate")) && System.currentTimeMillis() < end);
        print(row);
    }

    private static Object pk(String s) {
        return s.matches("-?\\d+") ? (Object) Long.valueOf(s) : s;
    }

    private static void print(OperationResult r) {
        System.out.println((r.isSuccess() ? "成功 " + r.getSuccessPkIds() : "失败") + (r.getMessage() == null ? "" : " " + r.getMessage()));
        for (OperateErrorInfo e : r.getAllErrorInfo()) {
            System.out.println("  " + e.getPkValue() + ": " + e.getMessage());
        }
    }

    private static void print(Object o) {
        System.out.println(o instanceof Map || o instanceof Collection || o instanceof Object[] ? JSON.toJSONString(o) : String.valueOf(o));
    }
}

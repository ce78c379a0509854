(function () {
    var tips = [];
    var registry = Java.type("kd.isc.iscb.util.script.core.FunctionRegistry");
    var it = Java.type("java.util.ServiceLoader").load(registry.class, registry.class.getClassLoader()).iterator();
    while (it.hasNext()) {
        var fs = it.next().getFunctions().iterator();
        while (fs.hasNext()) {
            var f = fs.next();
            tips.push({label: f.name() + "(...)", type: "function", detail: "集成平台脚本函数"});
        }
    }
    return tips;
})()

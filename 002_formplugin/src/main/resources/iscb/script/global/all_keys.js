(function () {
    var all = {};
    ["JSON", "Math", "String", "Number", "Array", "Date", "parseInt", "parseFloat", "isNaN"].forEach(function (k) {
        all[k] = "";
    });
    var registry = Java.type("kd.isc.iscb.util.script.core.FunctionRegistry");
    var it = Java.type("java.util.ServiceLoader").load(registry.class, registry.class.getClassLoader()).iterator();
    while (it.hasNext()) {
        var fs = it.next().getFunctions().iterator();
        while (fs.hasNext()) {
            all[fs.next().name()] = "";
        }
    }
    return all;
})()

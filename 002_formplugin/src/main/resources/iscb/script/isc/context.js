(function () {
    var variable = function (name, detail) {
        return {label: name, type: "variable", detail: detail};
    };
    var connection = [variable("$protocal", "HTTP协议"), variable("$ip", "服务器IP或域名"), variable("$port", "端口"),
        variable("$user", "用户名"), variable("$password", "密码"), variable("$lang", "语言"),
        variable("$data_center", "数据中心"), variable("$web_app", "应用名"), variable("$tenant_id", "租户ID"),
        variable("$account_id", "账套ID"), variable("$app_id", "应用ID"), variable("$app_securet", "应用密钥"),
        variable("this", "连接配置")];
    var session = connection.concat([variable("$session", "登录脚本返回的会话")]);
    var envs = {
        connector_type_login: connection,
        connector_type_invoke: session,
        connector_type_state_check: connection,
        connector_type_session_refresh: session
    };
    return envs[env] || [];
})()

/*
 * Runs a configured WebAPI as a flow step. Each invoke first checks that the step's URL, header,
 * body and (when result formatting is on) response parameter names still match the WebAPI's
 * current configuration. It then evaluates the getter expressions into three ordered maps,
 * dispatches the request, and writes the result back through the setters. The WebApi is looked up
 * once at construction, but its configuration is re-read on every invoke. Dispatch and assignment
 * failures are rethrown as IscBizException carrying the WebAPI number or the raw result.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.util.ExprUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

public class WebApiApplication implements Application {
    private static final Log logger = LogFactory.getLog(WebApiApplication.class);
    private final long id;
    /**
     * The getter and setter maps are keyed by parameter name, and those keys must match the names
     * the check methods collect from the WebAPI configuration.
     */
    private final Map<String, ExprGetter> urlParams;
    private final Map<String, ExprGetter> reqHeader;
    private final Map<String, ExprGetter> reqBody;
    private final Map<String, ExprSetter> respBody;
    private final WebApi webApi;

    public WebApiApplication(long id, Map<String, ExprGetter> urlParams, Map<String, ExprGetter> reqHeader, Map<String, ExprGetter> reqBody, Map<String, ExprSetter> respBody) {
        this.id = id;
        // The WebApi is resolved once here, while getCfg() is called per invoke, so configuration
        // edits made after construction are what the checks compare against.
        this.webApi = WebApi.get(id);
        this.urlParams = urlParams;
        this.reqHeader = reqHeader;
        this.reqBody = reqBody;
        this.respBody = respBody;
    }

    @Override
    public void compile(VariableScope scope) {
    }

    @Override
    public void invoke(Execution e) {
        DynamicObject webApiCfg = webApi.getCfg();
        // All four checks run before any getter is evaluated or any request is sent, so a stale
        // step configuration fails before the call.
        checkUrlParams(webApiCfg);
        checkReqHeader(webApiCfg);
        checkReqBody(webApiCfg);
        checkRespBody(webApiCfg);
        // Getters are evaluated in the order body, header, then query, and each map keeps the key
        // order of its source map.
        Map<String, Object> body = getInputMap(e, reqBody);
        Map<String, Object> head = getInputMap(e, reqHeader);
        Map<String, Object> queryParam = getInputMap(e, urlParams);

        Object result;
        try{
            result = WebApiDispatcher.execute(webApi, body, head, queryParam);
        } catch (Throwable t) {
            String err = "调用WebAPI时发生异常，请检查编码为：[" + webApiCfg.getString("number") + "]的WebAPI数据";
            throw new IscBizException(err, t);
        }

        try {
            // need_format_result comes from the same configuration object checkRespBody read, so
            // the check and the assignment agree on which mode applies.
            setRuntimeVar(e, result, D.x(webApiCfg.get("need_format_result")));
        } catch (Throwable t) {
            String err = "WebAPI节点 给响应结果赋值时发生异常，原始结果是：" + result;
            throw new IscBizException(err, t);
        }
    }

    private void setRuntimeVar(Execution e, Object result, boolean formatResult) {
        // In formatted mode every respBody key is looked up in the result map; otherwise only a
        // setter registered under "$result" receives the whole raw result, and without one the
        // result is dropped.
        if (formatResult){
            if (!(result instanceof Map)) {
                throw new IscBizException("WebAPI设置了格式化响应结果，但是返回的值不是Map结构，暂不支持赋值。返回值是：" + result);
            }
            varValueSetter(e, (Map)result);
        }else { // 把原始结果赋值到 $result 上
            ExprSetter s = respBody.get("$result");
            if (s != null) {
                s.set(e, result);
            }
        }
    }

    private void varValueSetter(Execution e, Map<String, Object> result){
        for (Map.Entry<String, ExprSetter> entry : respBody.entrySet()) {
            ExprSetter s = entry.getValue();
            if (s != null) {
                // A key absent from the result map hands null to its setter, so the target
                // variable is overwritten rather than left unchanged.
                s.set(e, result.get(entry.getKey()));
            }
        }
    }

    private Map<String, Object> getInputMap(Execution e, Map<String, ExprGetter> params){
        Map<String, Object> map = new LinkedHashMap<>(params.size());
        for (Map.Entry<String, ExprGetter> entry : params.entrySet()) {
            map.put(entry.getKey(), ExprUtil.evalAssignValue(e, entry.getValue()));
        }
        return map;
    }

    private void checkUrlParams(DynamicObject webapi){
        DynamicObjectCollection params = webapi.getDynamicObjectCollection("web_url_params");
        Map<String,Object> names = new HashMap<>(params.size());
        for (DynamicObject param : params) {
            // Only parameters with no fixed value in the WebAPI must be supplied by the step. For
            // example, params a (blank value) and b (value "x") give names {a}, so the step must
            // configure exactly one URL param, named a. Duplicate names collapse in the map, so
            // only distinct names are counted.
            if (D.s(param.get("url_param_value"))==null){
                names.put(param.getString("url_param_name"), 1);
            }
        }
        if (names.size() != urlParams.size()){
            throw new IscBizException("配置的URL参数与实际WebAPI的URL参数不匹配，可能是由于引用的WebAPI做出了修改而没有重新配置流程导致。WebAPI的URL参数个数：" + names.size() + "，流程中配置的URL参数个数是：" + urlParams.size());
        }
        if (!isAllContains(names, urlParams)){
            throw new IscBizException("配置的URL参数与实际WebAPI的URL参数不匹配，可能是由于引用的API做出了修改而没有重新配置流程导致。");
        }
    }

    private void checkReqHeader(DynamicObject webapi){
        DynamicObjectCollection params = webapi.getDynamicObjectCollection("web_req_header");
        Map<String,Object> names = new HashMap<>(params.size());
        for (DynamicObject param : params) {
            if (D.s(param.get("req_h_param_value"))==null){
                names.put(param.getString("req_h_param_name"), 1);
            }
        }
        if (names.size() != reqHeader.size()){
            throw new IscBizException("配置的请求头参数与实际WebAPI的请求头参数不匹配，可能是由于引用的WebAPI做出了修改而没有重新配置流程导致。WebAPI的请求头参数个数：" + names.size() + "，流程中配置的请求头参数个数是：" + reqHeader.size());
        }
        if (!isAllContains(names, reqHeader)){
            throw new IscBizException("配置的请求头参数与实际WebAPI的请求头参数不匹配，可能是由于引用的WebAPI做出了修改而没有重新配置流程导致。");
        }
    }

    private void checkReqBody(DynamicObject webapi){
        DynamicObjectCollection params = webapi.getDynamicObjectCollection("web_req_body");
        Map<String,Object> names = new HashMap<>(params.size());
        for (DynamicObject param : params) {
            String name = D.s(param.get("req_b_param_name"));
            String value = D.s(param.get("req_b_param_value"));
            // Only top-level body parameters (pid 0) without a fixed value are compared; nested
            // children are not checked against the step.
            if (value == null && D.l(param.get("pid")) == 0/*顶层参数*/){
                names.put(name, 1);
            }
        }
        if (names.size() != reqBody.size()){
            throw new IscBizException("配置的请求体参数与实际WebAPI的请求体参数不匹配，可能是由于引用的WebAPI做出了修改而没有重新配置流程导致。WebAPI的请求体参数个数：" + names.size() + "，流程中配置的请求体参数个数是：" + reqBody.size());
        }
        if (!isAllContains(names, reqBody)){
            throw new IscBizException("配置的请求体参数与实际WebAPI的请求体参数不匹配，可能是由于引用的WebAPI做出了修改而没有重新配置流程导致。");
        }
    }

    private void checkRespBody(DynamicObject webapi){
        // When results are not formatted, respBody holds at most the "$result" setter, so there is
        // nothing to match against the response definition.
        if (!D.x(webapi.get("need_format_result"))){ // 不用格式化结果
            return;
        }
        DynamicObjectCollection params = webapi.getDynamicObjectCollection("web_resp_body");
        Map<String,Object> names = new HashMap<>(params.size());
        for (DynamicObject param : params) {
            String name = D.s(param.get("resp_b_param_name"));
            // Fixed values do not apply to response fields, so every top-level field counts
            // regardless of value.
            if (D.l(param.get("pid")) == 0/*顶层参数*/){
                names.put(name, 1);
            }
        }
        if (names.size() != respBody.size()){
            throw new IscBizException("配置的响应结果参数与实际WebAPI的响应结果参数不匹配，可能是由于引用的WebAPI做出了修改而没有重新配置流程导致。WebAPI的响应结果参数个数：" + names.size() + "，流程中配置的响应结果参数个数是：" + respBody.size());
        }
        if (!isAllContainsOut(names, respBody)){
            throw new IscBizException("配置的响应结果参数与实际WebAPI的响应结果参数不匹配，可能是由于引用的WebAPI做出了修改而没有重新配置流程导致。");
        }
    }

    /**
     * Counts step keys that appear in names. Callers have already required equal sizes, so count
     * == names.size() means the two key sets are identical. For example, names {a,b} and params
     * {a,c} give count 1, which is not 2, so the result is false.
     */
    private boolean isAllContains(Map<String,Object> names, Map<String,ExprGetter> params){
        int count = 0;
        for (Map.Entry<String, ExprGetter> entry : params.entrySet()) {
            if (names.containsKey(entry.getKey())){
                count++;
            }
        }

        return count == names.size();
    }

    /**
     * Same set-equality test as isAllContains, for setter maps, and it relies on the same prior
     * size check.
     */
    private boolean isAllContainsOut(Map<String,Object> names, Map<String,ExprSetter> params){
        int count = 0;
        for (Map.Entry<String, ExprSetter> entry : params.entrySet()) {
            if (names.containsKey(entry.getKey())){
                count++;
            }
        }

        return count == names.size();
    }
}

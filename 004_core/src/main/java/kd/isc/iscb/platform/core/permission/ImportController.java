/*
 * Decides whether an imported resource row is skipped, using its operation and source trace.
 * isOmitted reads the row from an import table, resolves the entity name and id, and takes
 * source_trace from the JSON content. It then delegates to checkImportResource, where any non-null
 * message means omission. For non-INSERT operations on entities with a source_trace property, the
 * local trace must be a prefix of the imported one. A strict extension also needs the current
 * tenant to be absent from the imported trace or the reverse-import parameter to be on.
 */
package kd.isc.iscb.platform.core.permission;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class ImportController {

	/**
	 * 检查导入资源是否会被省略（不导入）。
	 **/
	public static boolean isOmitted(String table, long entryId) {
		// Throws IscBizException when no row matches, so a missing entry never reaches the parsing
		// below.
		DataRow row = loadImportResource(table, entryId);

		String entityTitle = D.s(row.get("ftype"));
		String entityName = FileResourceUtil.getEntityName(entityTitle);
		String operation = D.s(row.get("foperation"));
		String resPK = D.s(row.get("fres_pk"));
		Object id = FileResourceUtil.parseResPK(resPK, entityName);

		@SuppressWarnings("unchecked")
		Map<String, Object> content = (Map<String, Object>) Json.toObject(D.s(row.get("fcontent")));
		String source_trace = D.s(content.get("source_trace"));
		String omittedMsg = checkImportResource(operation, entityName, id, source_trace);
		return omittedMsg != null;
	}

	/**
	 * 检查是否可以导入此资源。
	 * 
	 * <ul>
	 * <li>如果是INSERT操作，系统内已存在该资源时忽略导入。</li>
	 * <li>其它操作，实体有源追踪属性时，满足以下任一条件才允许导入：
	 * <ul>
	 * <li>本地资源不存在或没有源追踪</li>
	 * <li>导入资源的源追踪等于本地资源的源追踪</li>
	 * <li>导入资源的源追踪以本地资源的源追踪为前缀，且不包含当前租户或系统参数允许反向导入</li>
	 * </ul>
	 * </li>
	 * </ul>
	 * 
	 * @param operation         依次为：INSERT UPDATE DELETE STOP_FLOW
	 * @param entityName        实体标识
	 * @param id                资源 id
	 * @param importSourceTrace 导入资源的源追踪(source_trace)
	 * @return 不允许导入的原因，允许导入时为null
	 */
	public static String checkImportResource(String operation, String entityName, Object id, String importSourceTrace) {
		// INSERT is omitted only when a record with this id already exists, whatever the source
		// traces are.
		if ("INSERT".equals(operation)) {
			if (QueryServiceHelper.exists(entityName, id)) {
				return "该资源导入方式为“关联”模式，并且系统内已存在该资源，则忽略导入；详细介绍请看导入方式的Tips信息。";
			}
			return null;
		}

		// 没有源追踪属性的实体不需要检查
		if (hasSourceTraceProp(entityName)) {
			return checkResult(entityName, id, importSourceTrace);
		}
		return null;
	}

	private static boolean hasSourceTraceProp(String entityName) {
		DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entityName).getProperties();
		return properties.containsKey("source_trace");
	}

	private static String checkResult(String entityName, Object id, String importSourceTrace) {
		// Loads only source_trace for this id; with no local record or no local trace there is no
		// history to protect, so the import is allowed.
		DynamicObject currentResource = getCurrentResource(entityName, id);
		// 本地资源不存在
		if (currentResource == null) {
			return null;
		}
		String currentSourceTrace = D.s(currentResource.get("source_trace"));
		// 本地资源没有源追踪
		if (currentSourceTrace == null) {
			return null;
		}

		// 导入资源没有源追踪，不允许覆盖
		if (importSourceTrace == null) {
			return "本地资源不是导入资源的历史版本，不允许导入覆盖本地资源。";
		}

		return checkSourceTrace(currentSourceTrace, importSourceTrace);
	}

	private static DynamicObject getCurrentResource(String entityName, Object id) {
		QFilter idFilter = new QFilter("id", "=", id);
		return QueryServiceHelper.queryOne(entityName, "source_trace", new QFilter[] { idFilter });
	}

	private static String checkSourceTrace(String currentSourceTrace, String importSourceTrace) {
		// Traces compare as plain string prefixes: local t1 with imported t1;t2 is a descendant,
		// while imported t3 gets the not-a-history-version message.
		if (importSourceTrace.startsWith(currentSourceTrace)) {
			// Short-circuit order means the system parameter is read only when the traces differ
			// and the current tenant appears in the imported trace.
			if (importSourceTrace.equals(currentSourceTrace) // 相同资源
					|| notContainsCurrentTenant(importSourceTrace) // 不包含 当前环境
					|| allowReverseImport()// 允许反向导入
			) {
				return null;
			}

			return "导入资源在其他环境被修改过，不允许导入覆盖本地资源；\r\n如需导入可在【配置工具】->【系统参数】->【集成服务云】->【资源是否支持反向导入】打开开关。";
		} else {// 不是导入资源的历史版本
			return "本地资源不是导入资源的历史版本，不允许导入覆盖本地资源。";
		}
	}

	private static boolean notContainsCurrentTenant(String importSourceTrace) {
		// The trace is a semicolon-separated list: for t1;t2 this returns false when the current
		// tenant is t2 and true when it is t3.
		String[] importTraces = importSourceTrace.split(";");
		String tenantId = RequestContext.get().getTenantId();
		for (String trace : importTraces) {
			if (tenantId.equals(trace)) {
				return false;
			}
		}
		return true;
	}

	private static boolean allowReverseImport() {
		// Reads reverse_import for this fixed app id at the root org, through the parameter cache.
		AppParam apm = new AppParam();
		apm.setAppId("TV3/VDJ86RC");
		apm.setOrgId(OrgUnitServiceHelper.getRootOrgId());

		try {
			String reverseImport = D.s(SystemParamServiceHelper.loadAppParameterFromCache(apm, "reverse_import"));
			return "reverse_import_yes".equals(reverseImport);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 查询导入资源的信息
	 * 
	 * @param table   导入资源表名
	 * @param entryid 分录id
	 * @return 导入资源的信息，包含字段如下：
	 *         <ul>
	 *         <li>foperation：依次为：INSERT UPDATE DELETE STOP_FLOW</li>
	 *         <li>fres_pk：资源id</li>
	 *         <li>fcontent：资源内容</li>
	 *         <li>ftype：实体标题</li>
	 *         </ul>
	 */
	public static DataRow loadImportResource(String table, long entryid) {

		// The connection is closed in finally, whether the query returns a row, returns none or
		// throws.
		Connection cn = TX.getConnection("ISCB", true);
		try {
			// The table name is concatenated into the SQL, while the entry id is bound as a BIGINT
			// parameter.
			String sql = "SELECT foperation,fres_pk,fcontent,ftype FROM " + table + " WHERE FENTRYID = ?";
			DataRow r = DbUtil.executeRow(cn, sql, Collections.singletonList(entryid),
					Collections.singletonList(Types.BIGINT));
			if (r == null) {
				throw new IscBizException("查询导入资源信息不存在，查询条件：table = " + table + " ,FENTRYID = " + entryid);
			}

			return r;
		} finally {
			DbUtil.close(cn);
		}
	}

}

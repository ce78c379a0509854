/*
 * Stores and serves integration-cloud settings in two tables: a single-row server table holding
 * the ERP server URL, the permission mode and an encrypted access key, and a permit table that
 * maps metadata names to permitted operations. Permits are read per data center into a static
 * in-memory map the first time hasPermission needs them, and they stay cached until
 * removePermissions drops that entry. loadIscHubServerInfo decrypts the stored key into login info
 * and ties it to the current data center on first load. It rejects login info tied to another data
 * center, and it registers accepted info with the connector callback and the event binding.
 */
package kd.isc.iscb.util.connector;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.connector.server.ConnectorCallback;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.misc.log.Logger;
import kd.isc.iscb.util.script.misc.log.LoggerFactory;

public class IscHubConfigUtil {

    /**
     * 集成云连接信息中记录的部署时数据中心
     */
	public static final String CURRENT_DATA_CENTER = "current_data_center";

	public static final String T_ISC_HUB_SERVER = "T_ISC_HUB_SERVER";
	public static final String T_ISC_HUB_PERMIT = "T_ISC_HUB_PERMIT";

	/**
	 * The caller supplies the CLOB type name so the same DDL can run on different databases;
	 * saveIscHubPermit never fills the ffilter column.
	 */
	public static void createIscHubPermitTable(Connection cn, String typeOfClob) {
		String sql = "create table T_ISC_HUB_PERMIT("
				+ "fid varchar(32) not null,"
				+ "fname varchar(250) not null,"
				+ "fpermit varchar(50) not null,"
				+ "ftime datetime not null,"
				+ "ffilter " + typeOfClob + ","
				+ "CONSTRAINT PK_ISC_HUB_PERMIT primary key(fid)"
				+ ")";
		DbUtil.executeUpdate(cn, sql);
	}

	/**
	 * Only the table is emptied; cached maps in permissions keep serving old permits until
	 * removePermissions is called for the data center.
	 */
	public static void clearIscHubPermissions(Connection cn) {
		String sql = "DELETE FROM " + T_ISC_HUB_PERMIT;
		DbUtil.executeUpdate(cn, sql);
	}
	
	public static void saveIscHubPermit(Connection cn, String meta, String permit) {
		// The key is the MD5 of the trimmed, lower-cased name, so "Bill " and "bill" share one fid
		// and a second insert of either fails on the primary key unless the table was cleared
		// first.
		String id = Hash.md5(meta.toLowerCase().trim());
		Timestamp time = new Timestamp(System.currentTimeMillis());
		String insert = "INSERT INTO " + T_ISC_HUB_PERMIT + "(fid,fname,fpermit,ftime) VALUES (?,?,?,?)";
		List<Object> values = Arrays.asList(id, meta, permit, time);
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP);
		DbUtil.executeUpdate(cn, insert, values, types);
	}
	
	/**
	 * Every row is read with no data-center filter, because the connection decides which database
	 * is read; the result replaces the cached map for dataCenter.
	 */
	public static Map<String, String> loadIscHubPermissions(Connection cn, String dataCenter) {
		ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, "select fname,fpermit from " + T_ISC_HUB_PERMIT, new ArrayList<Object>(0), new ArrayList<Integer>(0));
		try {
			Map<String, String> map = new HashMap<String, String>();
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				String meta = D.s(row.get("fname"));
				String permit = D.s(row.get("fpermit"));
				// Names are lower-cased here so that hasPermission, which lower-cases its
				// argument, matches regardless of letter case.
				map.put(meta.toLowerCase(), permit);
			}
			permissions.put(dataCenter, map);
			return map;
		} finally {
			reader.close();
		}
	}
	
	/**
	 * Loads and caches the permits lazily; the connection taken from ctx is handed back through
	 * dispose even when loading throws.
	 */
	public static boolean hasPermission(String dataCenter, String meta, ConnectorContext.Operation op, ConnectorContext ctx) {
	    Map<String/*meta*/, String/*operations*/> map = permissions.get(dataCenter);
		if (map == null) {
			Connection cn = ctx.getConnection();
			try {
				map = loadIscHubPermissions(cn, dataCenter);
			} finally {
				ctx.dispose(cn);
			}
		}
		String name = meta.toLowerCase();
		String permit = map.get(name);
		if (permit == null) {
			return false;
		}
		// A plain substring test: with a stored permit "QUERY,SAVE", an operation whose toString()
		// is "SAVE" passes, and a name with no entry gets false.
		return permit.contains(op.toString());
	}

	/**
	 * fid is char(1) because saveIscHubServerInfo only ever writes the row '1'.
	 */
	public static void createIscHubServerTable(Connection cn, String typeOfClob) {
		String sql = "create table " + T_ISC_HUB_SERVER + "("
				+ "fid char(1) not null,"
				+ "fierp_server_url varchar(255) not null,"
				+ "fpermission_mode varchar(50) not null,"
				+ "fisc_access_key " + typeOfClob + " not null,"
				+ "CONSTRAINT PK_ISC_HUB_SERVER primary key(fid)"
				+ ")";
		DbUtil.executeUpdate(cn, sql);
	}

	/**
	 * Deleting before inserting keeps at most one row; the key is stored as given and must decrypt
	 * to JSON, since loadIscHubServerInfo reads it that way.
	 */
	public static void saveIscHubServerInfo(Connection cn, String ierp_server_url, String isc_access_key, PermissionMode mode) {
		String sql = "delete from " + T_ISC_HUB_SERVER;
		DbUtil.executeUpdate(cn, sql);
		sql = "INSERT INTO " + T_ISC_HUB_SERVER + "(fid,fierp_server_url,fisc_access_key,fpermission_mode) VALUES('1',?,?,?)";
		List<Object> values = Arrays.asList(ierp_server_url, isc_access_key, mode.toString());
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
		DbUtil.executeUpdate(cn, sql, values, types);
	}

	/**
	 * Returns null when there is no row or the key belongs to another data center, and in that
	 * case none of the three registration steps run.
	 */
	public static Map<String, String> loadIscHubServerInfo(Connection cn, String dataCenter) {
		String sql = "select fid,fierp_server_url,fisc_access_key,fpermission_mode from " + T_ISC_HUB_SERVER;
		DataRow row = DbUtil.executeRow(cn, sql);

		Map<String, String> loginInfo = getIscHubLoginInfo(cn,row, dataCenter);
		if (loginInfo == null) {
			return null;
		}
		String ierp_server_url = D.s(row.get("fierp_server_url"));
		String permission_mode = D.s(row.get("fpermission_mode"));
		ConnectorCallback.registerLoginInfo(dataCenter, loginInfo, ierp_server_url, permission_mode);
		EventBindingUtil.registerLoginInfo(loginInfo);
		ConnectorCallback.removeAccessToken(loginInfo);
		return loginInfo;
	}

	private static Map<String,String> getIscHubLoginInfo(Connection cn,DataRow row, String dataCenter){
		if(row == null) {
			return null;
		}
		String isc_access_key = D.s(row.get("fisc_access_key"));
		// The decrypted JSON object carries both the login fields and the current_data_center
		// marker.
		Map<String, String> loginInfo = (Map<String, String>) Json.toObject(Cipher.decrypt(isc_access_key));
		String deployedDataCenter = D.s(loginInfo.get(CURRENT_DATA_CENTER));
		// With no marker yet, this data center claims the row; with a matching marker, the stored
		// info is used as is.
		if(deployedDataCenter == null) {
			return updateIscHubServerInfo(cn,loginInfo, dataCenter);
		}else if(deployedDataCenter.equalsIgnoreCase(dataCenter)){
			return loginInfo;
		}
		return ignoreInvalidIscHubServerInfo(dataCenter, deployedDataCenter);
	}

	/**
	 * The warning explains that the stored info came from a database deployed as another data
	 * center, possibly restored from an unmasked backup, and asks for redeployment; returning null
	 * stops registration.
	 */
	private static Map<String,String> ignoreInvalidIscHubServerInfo(String dataCenter,String deployedDataCenter){
		Logger log = LoggerFactory.REF.get().getLogger(IscHubConfigUtil.class);
		String message = "数据中心（" + dataCenter + "）的集成云连接信息是本数据库作为数据中心（" +deployedDataCenter+ "）时部署的，该数据中心可能是通过数据库备份恢复的但没有经过数据脱敏，为避免发生测试环境数据被同步到生产环境的事故，该部署信息已忽略。如需继续使用集成云，请在集成云对应的连接配置上重新执行“部署”和“初始化”操作。";
		log.warn(message);
		return null;
	}
	/**
	 * The map is mutated, then re-encrypted and written back, so later loads compare against the
	 * marker instead of stamping it again.
	 */
	private static Map<String,String> updateIscHubServerInfo(Connection cn,Map<String, String> loginInfo, String dataCenter){
		loginInfo.put(CURRENT_DATA_CENTER,dataCenter);
		Object isc_access_key=Cipher.encrypt(Json.toString(loginInfo));
		String sql = "UPDATE " + T_ISC_HUB_SERVER+" SET fisc_access_key = ? WHERE fid='1'";
		DbUtil.executeUpdate(cn, sql,D.asList(isc_access_key),D.asList(Types.VARCHAR));
		return loginInfo;
	}

	/**
	 * Forces the next hasPermission for this data center to reload from the table.
	 */
	public static void removePermissions(String dataCenter) {
		permissions.remove(dataCenter);
		
	}

    /**
     * Keyed by data center; each value maps a lower-cased metadata name to its raw permit string.
     */
    private static final ReadLockFreeMap<String, Map<String, String>> permissions = new ReadLockFreeMap<String, Map<String, String>>();

	/**
	 * Returns the raw row, with the access key still encrypted, and performs no data-center check
	 * or registration.
	 */
	public static Map<String, Object> getDeployInfo(Connection cn) {
		String sql = "select fid,fierp_server_url,fisc_access_key,fpermission_mode from " + T_ISC_HUB_SERVER;
		return DbUtil.executeRow(cn, sql);
	}

}

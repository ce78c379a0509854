// Stand-in of the host platform's API: the account's database instances; every route reaches the one host database, which takes MySQL quoting.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;

public class AccountUtils {

    private static final String[] ROUTES = { "iscb", "sys", "base", "basedata", "log", "meta" };

    public static Account getCorrectAccount(String accountId, String tenantId) {
        List<DBInstance> list = new ArrayList<>();
        for (String route : ROUTES) {
            list.add(new DBInstance(route));
        }
        return new Account(list);
    }

    public static Properties getPropertiesByDBInstance(DBInstance instance) {
        Properties prop = new Properties();
        prop.put("routeKey", instance.getRouteKey());
        prop.put("driverClassName", "com.mysql.cj.jdbc.Driver");
        return prop;
    }
}

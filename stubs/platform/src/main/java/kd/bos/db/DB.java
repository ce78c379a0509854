// Stand-in of the host platform's API: the host's one H2 database; its first use creates the entity tables and runs every schema/*.sql.
package kd.bos.db;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.Orm;

public class DB {

    private static final String DB_URL = System.getProperty("host.db.url", "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");

    private static boolean started;
    private static volatile boolean ready;

    /**
     * The route is ignored here, so every route reaches the same H2 database, unlike the platform,
     * where a route picks the database of its application.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection cn = getConnection(); PreparedStatement ps = prepare(cn, sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        try (Connection cn = getConnection(); PreparedStatement ps = prepare(cn, sql, params)) {
            ps.execute();
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public static PreparedStatement prepare(Connection cn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = cn.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    public static RuntimeException wrap(Exception e) {
        return e instanceof RuntimeException ? (RuntimeException) e : new KDException(e.getMessage(), e);
    }

    public static Connection getConnection() {
        if (!ready) {
            init();
        }
        try {
            return DriverManager.getConnection(DB_URL);
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    private static synchronized void init() {
        if (started) {
            return;
        }
        started = true;
        try (Connection cn = DriverManager.getConnection(DB_URL); Statement st = cn.createStatement()) {
            List<DynamicObjectType> types = new ArrayList<>();
            DynamicObjectType ot = null;
            for (URL url : listResources("metadata")) {
                String name = new File(url.getPath()).getName();
                DynamicObjectType t = EntityMetadataCache.getDataEntityType(name.substring(0, name.length() - 5));
                createTable(st, t, null);
                types.add(t);
                ot = "bos_objecttype".equals(t.getName()) ? t : ot;
            }
            if (ot != null) {
                DynamicObject[] rows = new DynamicObject[types.size()];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = new DynamicObject(ot);
                    rows[i].set("id", types.get(i).getName());
                    rows[i].set("number", types.get(i).getName());
                    rows[i].set("name", types.get(i).getDisplayName());
                }
                Orm.save(rows);
            }
            for (URL url : listResources("schema")) {
                if (url.getPath().endsWith(".sql")) {
                    runScript(st, url);
                }
            }
        } catch (Exception e) {
            throw wrap(e);
        } finally {
            ready = true;
        }
    }

    private static void createTable(Statement st, DynamicObjectType t, String parentKey) throws SQLException {
        if (t.getAlias() == null || t.getAlias().isEmpty()) {
            return;
        }
        DynamicProperty id = t.getProperty("id");
        st.execute("CREATE TABLE IF NOT EXISTS " + t.getAlias() + " (" + id.getAlias() + " " + id.getSqlType() + " NOT NULL PRIMARY KEY)");
        if (parentKey != null) {
            st.execute("ALTER TABLE " + t.getAlias() + " ADD COLUMN IF NOT EXISTS fid " + parentKey);
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.getItemType() != null) {
                createTable(st, p.getItemType(), id.getSqlType());
            } else if (p != id) {
                st.execute("ALTER TABLE " + t.getAlias() + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " " + p.getSqlType());
            }
        }
    }

    private static void runScript(Statement st, URL url) throws Exception {
        String text;
        try (InputStream in = url.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String sql : text.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\r?\\n|$)")) {
            if (sql.trim().isEmpty()) {
                continue;
            }
            try {
                st.execute(sql);
            } catch (SQLException e) {
                // Already there (a table made from metadata, or a file database started again).
                if (e.getErrorCode() != 42101 && e.getErrorCode() != 42111 && e.getErrorCode() != 23505) {
                    throw new IllegalStateException(url + ": " + e.getMessage(), e);
                }
            }
        }
    }

    /** The files of a classpath folder, in every directory and jar, ordered by file name. */
    public static List<URL> listResources(String dir) throws Exception {
        List<URL> list = new ArrayList<>();
        Enumeration<URL> urls = DB.class.getClassLoader().getResources(dir);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("file".equals(url.getProtocol())) {
                File[] files = new File(url.toURI()).listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    if (files[i].isFile()) {
                        list.add(files[i].toURI().toURL());
                    }
                }
            } else if ("jar".equals(url.getProtocol())) {
                JarURLConnection c = (JarURLConnection) url.openConnection();
                c.setUseCaches(false);
                String jar = c.getJarFileURL().toString();
                try (JarFile f = c.getJarFile()) {
                    for (Enumeration<JarEntry> e = f.entries(); e.hasMoreElements();) {
                        String name = e.nextElement().getName();
                        if (name.startsWith(dir + "/") && name.indexOf('/', dir.length() + 1) < 0 && !name.endsWith("/")) {
                            list.add(new URL("jar:" + jar + "!/" + name));
                        }
                    }
                }
            }
        }
        list.sort((a, b) -> new File(a.getPath()).getName().compareTo(new File(b.getPath()).getName()));
        return list;
    }
}

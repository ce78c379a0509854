// Stand-in of the host platform's API: the host's URLs; the domain comes from the setting host.domain.url.
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("host.domain.url", "http://localhost:8080/ierp");
    }
}

// Stand-in for the platform: the address the platform is reached at (system property domain.contextUrl).
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080");
    }
}

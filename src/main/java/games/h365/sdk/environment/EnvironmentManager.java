package games.h365.sdk.environment;

// The API and web domains, seen by every instance
public class EnvironmentManager {
    private static String apiDomain = "";
    private static String f2eDomain = "";

    // The landing page is handed to DeepLinkManager.openURL by the game
    public void setEnvironment(String apiDomain, String f2eDomain, String landingPage) {
        EnvironmentManager.apiDomain = apiDomain;
        EnvironmentManager.f2eDomain = f2eDomain;
    }

    public String getApiDomain() {
        return apiDomain;
    }

    public String getF2EDomain() {
        return f2eDomain;
    }
}

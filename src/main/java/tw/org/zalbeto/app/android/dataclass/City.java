package tw.org.zalbeto.app.android.dataclass;

/**
 * A country, zone or village: its code and its name.
 */
public class City {
    private String code;
    private String name;

    public City(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}

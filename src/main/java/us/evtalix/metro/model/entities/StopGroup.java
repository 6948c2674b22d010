package us.evtalix.metro.model.entities;

/**
 * Stop groups are named sets of stops, such as the platforms of one interchange.
 */
public class StopGroup implements Entity<Integer> {
    private int id = 0;
    private String name = "";

    public StopGroup(int id, String name) {
        setId(id);
        this.name = name;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
}

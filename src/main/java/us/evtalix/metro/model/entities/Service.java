package us.evtalix.metro.model.entities;

/**
 * A service is the set of days a calendar runs its trips on, known by its id.
 */
public class Service implements Entity<Integer> {
    private int id = 0;

    public Service(int id) {
        setId(id);
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }
}

/*
 * Abstract base that keeps the Owner passed to its constructor in a public field.
 */
package unnamed;

public abstract class Holder {
    public Owner owner;

    public Holder(Owner owner) {
        this.owner = owner;
    }
}

// Stand-in of the platform: a column of a data set.
package kd.bos.algo;

public class Field {
    private final String name;

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}

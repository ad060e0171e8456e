// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils.arg;

public class StringArg extends Arg<String> {

    public StringArg(String name, String defaultValue) {
        super(name, defaultValue, false);
    }

    @Override
    protected String parse(String value) {
        return value;
    }
}

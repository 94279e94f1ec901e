// Stand-in for the Flutter embedding: the binding a plugin gets when attached to the engine.
package channels;

public final class ParamReader {
    public final Object applicationContext;
    public final Object messenger;

    public ParamReader(Object applicationContext, Object messenger) {
        this.applicationContext = applicationContext;
        this.messenger = messenger;
    }
}

// Stand-in for Tink's parameters serializer: the parameters class it serializes.
package registry;

public class ParametersSerializer {
    public final Class<?> parametersClass;

    public ParametersSerializer(Class<?> parametersClass) {
        this.parametersClass = parametersClass;
    }
}

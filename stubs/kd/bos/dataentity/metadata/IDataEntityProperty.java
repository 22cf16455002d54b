/* Stand-in for the platform's property description: name and value type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();
}

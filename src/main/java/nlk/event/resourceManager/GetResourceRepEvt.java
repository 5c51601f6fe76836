/*
 * A resource reply carrying the fetched object, untyped, in _resource.
 */
package nlk.event.resourceManager;

public class GetResourceRepEvt extends ResourceRepEvt {
    public Object _resource;
}

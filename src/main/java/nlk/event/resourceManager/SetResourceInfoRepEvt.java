/*
 * A resource reply with no fields beyond the inherited failure.
 */
package nlk.event.resourceManager;

public class SetResourceInfoRepEvt extends ResourceRepEvt {
}

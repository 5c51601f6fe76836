/*
 * A resource reply that also carries a PlaceInfo in _placeInfo.
 */
package nlk.event.resourceManager;

import nlk.base.PlaceInfo;

public class GetPlaceInfoRepEvt extends ResourceRepEvt {
    public PlaceInfo _placeInfo;
}

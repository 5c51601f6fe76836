package nlk.indexer;

import java.util.Vector;

import nlk.event.serviceRequest.ServiceRequestRepEvt;

/** The hits of a place's index for an IndexServiceReqEvt. */
public class IndexServiceReqRepEvt extends ServiceRequestRepEvt {

    public Vector _hits;
}

package nlk.mom;

import nlk.base.DrawingContext;
import nlk.base.MIMEType;
import nlk.util.i18nWrapper;

/** The constants of the Map of Maps: its names, the cmap and knowledge-model types, an off-screen drawing context. */
public final class Mom {
	private static final i18nWrapper _i18n = new i18nWrapper( "nlk.mom.encodings.MomMod" );

	public static final String MOM_TXT    = _i18n.getstr( "mom_txt" );
	public static final String MOM_RNAME  = _i18n.getstr( "mom_rname" );
	public static final String LINKS2_TXT = _i18n.getstr( "links_to" );
	public static final MIMEType V3CMAP_MT = CMapWrapper.V3CMAP_MT;
	public static final MIMEType V3KMODEL  = CMapWrapper.V3KMODEL;
	public static final DrawingContext DRWC = new DrawingContext();

}

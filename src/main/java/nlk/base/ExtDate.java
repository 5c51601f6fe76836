package nlk.base;

import java.util.Date;

/** A date stored with resources and maps. */
public class ExtDate extends Date {
    private static final long serialVersionUID = 1L;
}

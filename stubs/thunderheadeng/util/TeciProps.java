/* Stand-in for the maker's thunderheadeng.util.TeciProps: the application's preferences, a plain Properties table. */
package thunderheadeng.util;

import java.util.Properties;

public class TeciProps extends Properties {
	static final long serialVersionUID = 1L;
}

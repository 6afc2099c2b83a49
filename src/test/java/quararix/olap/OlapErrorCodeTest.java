/*
 * Checks that texts come from the language resource: ${key} markers are replaced, an error code's
 * message ends with its detail, and an unknown key comes back as itself.
 */
package quararix.olap;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

import quararix.QuararixException;
import quararix.util.StringUtil;

public class OlapErrorCodeTest {

	@Test
	public void messagesComeFromTheLanguageResource() {
		assertEquals("Export failed:", StringUtil.replaceLanguage("${Exportfailed}${Colon}", Locale.ENGLISH));
		QuararixException e = new QuararixException(OlapErrorCode.META_CUBE_NOT_EXIST).setDetail("c1");
		assertEquals("Metadata: cube not exist: c1", e.getMsg());
		assertEquals("UnknownKey", StringUtil.getLanguageValue("UnknownKey"));
	}
}

package beldetia.util;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class DotfileUtilTest {

    @After
    public void clearSetting() {
        System.clearProperty(DotfileUtil.DOTDIR_PROPERTY);
    }

    @Test
    public void settingsFilesLieInTheDirectoryOfTheSettingOrInTheHomeDirectory() {
        System.setProperty(DotfileUtil.DOTDIR_PROPERTY, "/tmp/settings");
        assertEquals(new File("/tmp/settings/alchemist/x.profile"),
                DotfileUtil.getDotFile("/alchemist/x.profile"));
        assertEquals(new File("/tmp/settings/lib/inchi-1.3"), DotfileUtil.getDotFile("lib/inchi-1.3"));
        System.clearProperty(DotfileUtil.DOTDIR_PROPERTY);
        assertEquals(new File(System.getProperty("user.home"), ".beldetia"), DotfileUtil.getDotDir());
    }
}

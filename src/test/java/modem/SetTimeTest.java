/*
 * check_time reads AT+CCLK and compares the year with buidYear 2026. A clock set to year 80 leaves
 * timeOK false with error slot 1 at "1", while year 26 sets timeOK and clears the slot.
 */
package modem;

import static org.junit.Assert.*;

import com.cinterion.io.ATCommand;
import main.GV;
import org.junit.Test;

public class SetTimeTest
{
	@Test
	public void clockYearDecidesTimeOK()
	{
		GV.GlobalAtc = new ATCommand(false);
		GV.buidYear = 2026;
		GV.settingTime = true;
		GV.timeOK = false;
		ATCommand.typed("clock 80/01/01,00:00:00");
		Set_time.check_time();
		assertFalse(GV.timeOK);
		assertEquals("1", GV.ar_errors[1]);
		ATCommand.typed("clock 26/06/01,12:00:00");
		Set_time.check_time();
		assertTrue(GV.timeOK);
		assertEquals("0", GV.ar_errors[1]);
		GV.settingTime = false;
	}
}

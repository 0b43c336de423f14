/*
 * Does the device manager's part for the Advanced Endpoint Assessment dialog,
 * and no more: opens secinsp_4_6_3_1 on the configuration body given as the
 * first argument, and prints the configuration it gives back if OK was pressed.
 */
import com.cisco.csdm.secinsp_4_6_3_1;

public class SecinspHost {
	public static void main(String[] args) {
		secinsp_4_6_3_1 dialog = new secinsp_4_6_3_1(args.length > 0 ? args[0] : "");
		if (dialog.showDialog(null)) {
			System.out.println(dialog.toString());
		}
		System.exit(0);
	}
}

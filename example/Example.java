/*
 * Connects to the device whose ID is the first command-line argument, prints its ID, software
 * version and mode, then runs a lit scan and a dark scan into one reused frame list before
 * closing. The event listener is set before Connect so that events raised while connected are
 * printed.
 */
import com.seldalor.linksquareapi.LSFrame;
import com.seldalor.linksquareapi.LinkSquareAPI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Example {

    public static void main(String[] args) {
        LinkSquareAPI api = LinkSquareAPI.getInstance();
        api.Initialize();
        api.SetEventListener((type, value) -> System.out.println("event " + type + " " + value));
        // The program needs an argument, since a missing args[0] throws before any connection is
        // tried.
        if (api.Connect(args[0], 60) == LinkSquareAPI.RET_ERR) {
            System.out.println(api.GetLSError());
            return;
        }
        LinkSquareAPI.LSDeviceInfo info = api.GetDeviceInfo();
        System.out.println(info.DeviceID + " " + info.SWVersion + " " + info.OPMode);
        List<LSFrame> frames = new ArrayList<>();
        print("Scan", api, api.Scan(3, 0, frames), frames);
        // Clearing the list matters because print shows element 0, which would otherwise still be
        // the lit scan's first frame.
        frames.clear();
        print("DarkScan", api, api.DarkScan(0, frames), frames);
        api.Close();
    }

    /**
     * A non-error count is taken to mean the list holds at least one frame.
     */
    static void print(String name, LinkSquareAPI api, int count, List<LSFrame> frames) {
        if (count == LinkSquareAPI.RET_ERR)
            System.out.println(name + ": " + api.GetLSError());
        else
            System.out.println(name + ": " + count + " frames: " + Arrays.toString(frames.get(0).raw_data));
    }
}

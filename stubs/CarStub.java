/*
 * CarStub: a stand-in for the car's firmware, for local runs and the README's start.
 * It is NOT the real device and does not drive anything; it only speaks the app's UDP protocol
 * (see UdpClient.kt and ControlActivity.kt) with made-up but plausible values.
 *
 * Run (JDK 17 single-file launcher):  java stubs/CarStub.java [port] [bindAddress]
 * Defaults: port 4210, bindAddress 127.0.0.1. Stop it with Ctrl+C.
 *
 * - Prints every datagram it gets (trimmed), one line each.
 * - "GAS:<int>,STEER:<int>" -> replies "SPD:<gas>,BAT:<v>,BTP:<pct>,BTY:<batt>[,BRN:<brand>]".
 * - "CAL:status" -> replies "CAL:CTR=<c>,MIN=<min>,MAX=<max>,SR=<0|1>,GR=<0|1>,BT=<batt>".
 * - CAL:center/maxl/maxr take the current STEER; srev/grev/batt/brand set state; reset restores
 *   defaults. save, name, lights and pins are only printed. Bad numbers are ignored.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class CarStub {
    // Same order as brandList in ControlActivity: CAL:brand:N sends the index.
    static final String[] BRANDS = {"Ford", "Toyota", "Volkswagen", "BMW", "Mercedes",
            "Audi", "Honda", "Nissan", "Lada", "Chevrolet"};

    static int steer = 90, center, min, max, sRev, gRev, batt, brand;

    static void reset() { center = 90; min = 0; max = 180; sRev = 0; gRev = 0; batt = 2; brand = -1; }

    static Integer num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    static String telemetry(int gas) {
        // Battery type: 0 = AUTO (treated like 2S), 1 = 1S, 2 = 2S, 3 = 3S.
        double v = 7.4, lo = 6.6, hi = 8.4;
        if (batt == 1) { v = 3.7; lo = 3.3; hi = 4.2; }
        if (batt == 3) { v = 11.1; lo = 9.9; hi = 12.6; }
        int pct = (int) Math.round(Math.max(0, Math.min(1, (v - lo) / (hi - lo))) * 100);
        String s = String.format(Locale.ROOT, "SPD:%d,BAT:%.1f,BTP:%d,BTY:%d", gas, v, pct, batt);
        return brand >= 0 ? s + ",BRN:" + BRANDS[brand] : s;
    }

    // Returns the reply line, or null when the datagram needs no reply.
    static String handle(String msg) {
        if (msg.startsWith("CAL:")) {
            String[] p = msg.substring(4).split(":", 2);
            String arg = p.length > 1 ? p[1] : "";
            Integer n = num(arg);
            switch (p[0]) {
                case "status":
                    return "CAL:CTR=" + center + ",MIN=" + min + ",MAX=" + max
                            + ",SR=" + sRev + ",GR=" + gRev + ",BT=" + batt;
                case "center": center = steer; break;
                case "maxl": min = steer; break;
                case "maxr": max = steer; break;
                case "srev": if (n != null && (n == 0 || n == 1)) sRev = n; break;
                case "grev": if (n != null && (n == 0 || n == 1)) gRev = n; break;
                case "batt": if (n != null && n >= 0 && n <= 3) batt = n; break;
                case "brand": if (n != null && n >= 0 && n < BRANDS.length) brand = n; break;
                case "reset": reset(); break;
                default: break; // save, name, lights, pins: printed only
            }
            return null;
        }
        Integer gas = null;
        for (String part : msg.split(",")) {
            String[] kv = part.split(":");
            if (kv.length != 2) continue;
            Integer n = num(kv[1]);
            if (n == null) continue;
            if (kv[0].trim().equals("GAS")) gas = n;
            if (kv[0].trim().equals("STEER")) steer = n;
        }
        return gas == null ? null : telemetry(gas); // no valid GAS: nothing to answer
    }

    public static void main(String[] args) throws Exception {
        int port = 4210;
        if (args.length > 0) {
            Integer p = num(args[0]);
            if (p == null || p < 1 || p > 65535) {
                System.err.println("usage: java stubs/CarStub.java [port] [bindAddress]");
                System.exit(2);
            }
            port = p;
        }
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        reset();
        try (DatagramSocket sock = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), port))) {
            System.out.println("CarStub (stand-in, not the real car) listening on udp " + host + ":" + port);
            byte[] buf = new byte[512];
            while (true) {
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                sock.receive(pkt);
                String msg = new String(pkt.getData(), 0, pkt.getLength(), StandardCharsets.UTF_8).trim();
                System.out.println(msg);
                if (msg.isEmpty()) continue;
                String reply = handle(msg);
                if (reply != null) {
                    byte[] out = (reply + "\n").getBytes(StandardCharsets.UTF_8);
                    sock.send(new DatagramPacket(out, out.length, pkt.getSocketAddress()));
                }
            }
        }
    }
}

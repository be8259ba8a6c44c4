// The example (not part of the mod): a console that plays the game for one loader, reading verbs
// from standard input. Usage: GameConsole fabric|neoforge [run folder]
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class GameConsole {
    public static void main(String[] args) throws Exception {
        String loader = args.length > 0 ? args[0] : "fabric";
        Path runDir = Path.of(args.length > 1 ? args[1] : "run");
        Game game = Game.start(loader, runDir, System.out);
        System.out.println("Started " + loader + ". Verbs: /<command>, catch <species> <level> [shiny], party, give <item> [count], inventory, use, tick [n], click <x> <y>, key <code>, screenshot <file.png>, defeat <species> <level>, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); ; line = in.readLine()) {
            if (line == null) {
                game.quit();
                break;
            }
            System.out.println("> " + line);
            if (!game.run(line)) break;
        }
    }
}

package LinuxCommandExecutor;

/**
 * Runs a shell script and reports whether it succeeded.
 */
public class LinuxCommandExecutor_2 {

    /**
     * Runs the script at path with bash and waits for it. True only when it exits 0.
     */
    public boolean scriptExe(String path) {
        try {
            Process process = new ProcessBuilder("bash", path).inheritIO().start();
            return process.waitFor() == 0;
        } catch (Exception e) {
            System.out.println("Exception at scriptExe: " + e.getMessage());
            return false;
        }
    }
}

// Stand-in for the launcher program that the bootstrap downloads and starts: it only says that it started.
public class StandInLauncher
{
    public static void main(final String[] args) {
        System.out.println("Stand-in launcher started with " + java.util.Arrays.toString(args) + " in " + System.getProperty("user.dir"));
    }
}

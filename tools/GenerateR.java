import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the R class of each unpacked Android library (AAR) from its R.txt, as Android's build
 * does for an app's libraries, so that library code that names its resources can load.
 * Usage: java tools/GenerateR.java <folder of unpacked AARs> <source folder to write>
 */
public class GenerateR {
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws IOException {
        try (DirectoryStream<Path> libraries = Files.newDirectoryStream(Paths.get(args[0]), Files::isDirectory)) {
            for (Path library : libraries) {
                Path symbols = library.resolve("R.txt");
                Path manifest = library.resolve("AndroidManifest.xml");
                if (Files.isRegularFile(symbols) && Files.size(symbols) > 0 && Files.isRegularFile(manifest)) {
                    Matcher matcher = PACKAGE.matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
                    if (matcher.find()) {
                        write(matcher.group(1), Files.readAllLines(symbols, StandardCharsets.UTF_8), Paths.get(args[1]));
                    }
                }
            }
        }
    }

    /**
     * Each R.txt line is "<int or int[]> <type> <name> <value>"; the lines of a type form R's
     * nested class of that name.
     */
    private static void write(String packageName, List<String> lines, Path sources) throws IOException {
        Map<String, List<String>> classes = new LinkedHashMap<>();
        for (String line : lines) {
            String[] parts = line.trim().split(" ", 4);
            if (parts.length == 4) {
                classes.computeIfAbsent(parts[1], type -> new ArrayList<>())
                        .add("        public static " + parts[0] + " " + parts[2] + " = " + parts[3] + ";");
            }
        }
        StringBuilder source = new StringBuilder("package " + packageName + ";\n\npublic final class R {\n");
        for (Map.Entry<String, List<String>> type : classes.entrySet()) {
            source.append("    public static final class ").append(type.getKey()).append(" {\n");
            for (String field : type.getValue()) {
                source.append(field).append('\n');
            }
            source.append("    }\n");
        }
        source.append("}\n");
        Path file = sources.resolve(packageName.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.write(file, source.toString().getBytes(StandardCharsets.UTF_8));
    }
}

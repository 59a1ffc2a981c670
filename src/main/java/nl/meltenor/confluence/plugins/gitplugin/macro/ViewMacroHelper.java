/*
 * Resolves the repository a view macro points at and cuts a line range out of file content. A
 * macro repository id is either all digits, looked up by numeric id, or exactly server/name,
 * matched on name and then server; anything else yields an empty Optional. getStringSelection is
 * static, reading the stream as lines and rejoining the kept ones with the platform line
 * separator.
 */
package nl.meltenor.confluence.plugins.gitplugin.macro;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nl.meltenor.confluence.plugins.gitplugin.configuration.service.RepositoryService;
import nl.meltenor.confluence.plugins.gitplugin.core.Repository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ViewMacroHelper {

    private final RepositoryService repositoryService;

    @Autowired
    public ViewMacroHelper(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public Optional<Repository> repositoryForMacroRepositoryId(String macroRepositoryId) {
        // Digits only, so parseInt sees no sign, though a digit string beyond int range throws
        // NumberFormatException.
        if (macroRepositoryId.matches("^\\d+$")) {
            int repositoryId = Integer.parseInt(macroRepositoryId);
            return repositoryService.get(repositoryId);
        } else if (macroRepositoryId.split("/").length == 2) {
            String[] components = macroRepositoryId.split("/");
            String repositoryName = components[1];
            String serverName = components[0];
            // Among same-named repositories, the first whose server name matches wins.
            return repositoryService.findByName(repositoryName)
                    .stream()
                    .filter(repository -> repository.getServer().getName().equals(serverName))
                    .findFirst();
        } else {
            return Optional.empty();
        }
    }

    // Line numbers are 1-based; a missing or empty parameter leaves that side of the range open.
    public static String getStringSelection(Map<String, String> parameters, InputStream gitSource) {
        // Uses the platform default charset and leaves closing gitSource to the caller.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(gitSource));

        Stream<String> stream = bufferedReader.lines();
        String lineSeparator = System.getProperty("line.separator");

        String firstLineParameter = Optional.ofNullable(parameters.get("firstline")).orElse("");
        String lastLineParameter = Optional.ofNullable(parameters.get("lastline")).orElse("");
        // A non-numeric value throws NumberFormatException; an explicit 0 counts as absent.
        int firstline = firstLineParameter.isEmpty() ? 0 : Integer.parseInt(firstLineParameter);
        int lastline = lastLineParameter.isEmpty() ? 0 : Integer.parseInt(lastLineParameter);

        if (firstline==0 && lastline==0) {
            return stream.collect(Collectors.joining(lineSeparator));
        }
        if (firstline==0) {
            return stream.limit(lastline).collect(Collectors.joining(lineSeparator));
        }
        if (lastline==0) {
            return stream.skip(firstline-1).collect(Collectors.joining(lineSeparator));
        }
        // Example: firstline 3, lastline 5 skips 2 and keeps 5-3+1 = 3 lines; lastline below
        // firstline makes the limit negative, which throws IllegalArgumentException.
        return stream.skip(firstline-1).limit(lastline-firstline+1).collect(Collectors.joining(lineSeparator));
    }
}

package fi.selbenix.richiefetch.manifest;

import java.util.List;

/**
 * Local files that may already hold the contents with a given hash id.
 */
public interface HashIdPathProvider {
  List<String> potentialPathsForHashId(String hashId);
}

package nlk.IndexServer.index;

/** A place's index as it came in: the jar file that ThreadedAddIndex received. */
public class EncodedIndex {
  private String _jar;

  public EncodedIndex(String jarFile, String sid, String name) {
    _jar = jarFile;
  }

  public String getJarName() {
    return _jar;
  }
}

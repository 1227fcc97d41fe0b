package p.niska.core.cxx;

public final class R {
  private R() {
  }
}

// Stand-in for the rating-prompt library's listener (obfuscated b.a.a.d), which is not served here.
package b.a.a;

public interface d {
    void a(int i);
}

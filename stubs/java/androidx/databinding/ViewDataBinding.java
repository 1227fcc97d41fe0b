package androidx.databinding;

/** Stand-in for the data-binding runtime's ViewDataBinding, which is not served: the type a mapper returns. */
public abstract class ViewDataBinding {
}

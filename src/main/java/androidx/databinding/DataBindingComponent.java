package androidx.databinding;

/**
 * Written in place of the data-binding compiler's output. The compiler adds a getter here for each
 * class whose instance (non-static) binding adapters the layouts use; this app's layouts use only
 * static adapters, so the component declares none.
 */
public interface DataBindingComponent {
}

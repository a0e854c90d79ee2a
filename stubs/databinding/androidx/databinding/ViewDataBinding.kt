/*
 * Stand-in for androidx.databinding:databinding-runtime (see DataBindingUtil.kt): the base class of
 * the generated bindings, holding the layout's root view.
 */
package androidx.databinding

import android.view.View

abstract class ViewDataBinding(val root: View)

/*
 * Empty subclass, so all behavior comes from the support library FileProvider.
 */
package org.beldefen.Classes;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}

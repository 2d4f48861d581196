package co.garlador.garlador;

import androidx.core.content.FileProvider;

/**
 * The SDK's own FileProvider, so its manifest entry does not clash with a provider of the host app.
 */
public class GarladorFileProvider extends FileProvider {
}

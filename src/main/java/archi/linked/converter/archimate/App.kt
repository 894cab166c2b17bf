/*
 * Declares the picocli root command "archimate2linkedarchi", which groups the convert and validate
 * subcommands, adds standard help and version options, and takes its version text from
 * ManifestVersionProvider.
 */
package archi.linked.converter.archimate

import archi.linked.converter.core.cli.ManifestVersionProvider
import picocli.CommandLine

@CommandLine.Command(
    name = "archimate2linkedarchi",
    subcommands = [
        ConvertCommand::class,
        ValidateCommand::class
    ],
    versionProvider = ManifestVersionProvider::class,
    mixinStandardHelpOptions = true,
    description = ["Converts ArchiMate Exchange XML to Linked.Archi RDF."]
)
class App

package nz.ac.zenrazo.ling.ag.convert;

/** Extend this interface as appropriate to provide hints that will assist a converter
 * when the file extension is not quite as expected.
 */

public interface IFileContentHint {}

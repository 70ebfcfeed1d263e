/*
 * Lists the two photo encodings in use: JPG and PNG.
 */
package pro.bratedor.gruzer.entities;

public enum PhotoFormat {
    JPG,
    PNG,
}

/*
 * Recognition modes passed to the scan view through changeScanType.
 */
package cn.ixrivel.lgyxscanner;

public enum ScanType{
	QRCode,
	BarCode,
	Phone,
	Photo,
	;
}

package com.raldera.quickaccounting.ui

/** Una columna/fila de un gráfico de barras: etiqueta + importe. */
private data class ChartBar(val label: String, val amount: Double)

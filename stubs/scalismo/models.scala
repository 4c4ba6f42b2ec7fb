// Stand-in for the library behind the scalismo.* imports of apps/FittingExample3D.scala, written
// from that file's callers: a linear shape model, read from a statismo-layout HDF5 file, and
// landmarks read from JSON.

package scalismo.statisticalmodel {
  import breeze.linalg.{DenseMatrix, DenseVector}
  import breeze.numerics.sqrt
  import scalismo.common.{PointId, PointSet}
  import scalismo.geometry.{_3D, Point}
  import scalismo.mesh.TriangleMesh

  /** Shapes are mean + basis * diag(sqrt(variance)) * coefficients, as vectors x1 y1 z1 x2 ... */
  case class StatisticalMeshModel(referenceMesh: TriangleMesh[_3D], mean: DenseVector[Double], basis: DenseMatrix[Double], variance: DenseVector[Double]) {
    def rank: Int = variance.length

    def instance(coefficients: DenseVector[Double]): TriangleMesh[_3D] = {
      val v = mean + basis * (sqrt(variance) *:* coefficients)
      TriangleMesh(PointSet(IndexedSeq.tabulate(v.length / 3)(i => Point[_3D](v(3 * i), v(3 * i + 1), v(3 * i + 2)))))
    }

    /** The same model for the given points only, numbered from PointId(0) in their order. */
    def marginal(ids: IndexedSeq[PointId]): StatisticalMeshModel = {
      val rows = ids.flatMap(id => 3 * id.id until 3 * id.id + 3)
      StatisticalMeshModel(TriangleMesh(PointSet(ids.map(referenceMesh.pointSet.point))), mean(rows).toDenseVector, basis(rows, ::).toDenseMatrix, variance)
    }
  }
}

package scalismo.io {
  import java.io.File
  import java.lang.reflect.{Array => JavaArray}
  import java.nio.file.Files
  import breeze.linalg.{DenseMatrix, DenseVector}
  import io.jhdf.HdfFile
  import scalismo.common.PointSet
  import scalismo.geometry.{_3D, Dim, Point}
  import scalismo.mesh.TriangleMesh
  import scalismo.statisticalmodel.StatisticalMeshModel
  import spray.json._
  import spray.json.DefaultJsonProtocol._
  import scala.util.{Try, Using}

  object StatismoIO {
    /** Reads representer/points (3 x N), model/mean, model/pcaBasis (3N x K) and model/pcaVariance under group. */
    def readStatismoMeshModel(file: File, group: String): Try[StatisticalMeshModel] = Using(new HdfFile(file)) { hdf =>
      def read(path: String): DenseVector[Double] = {
        val data = hdf.getDatasetByPath(s"$group/$path").getDataFlat
        DenseVector.tabulate(JavaArray.getLength(data))(JavaArray.getDouble(data, _))
      }
      val points = read("representer/points")
      val n = points.length / 3
      val variance = read("model/pcaVariance")
      val reference = PointSet(IndexedSeq.tabulate(n)(i => Point[_3D](points(i), points(n + i), points(2 * n + i))))
      StatisticalMeshModel(TriangleMesh(reference), read("model/mean"), new DenseMatrix(variance.length, 3 * n, read("model/pcaBasis").data).t, variance)
    }
  }

  case class Landmark[D <: Dim](point: Point[D])

  object LandmarkIO {
    /** Reads a JSON array of {"id": ..., "coordinates": [x, y, z]}. */
    def readLandmarksJson[D <: Dim](file: File): Try[Seq[Landmark[D]]] = Try {
      Files.readString(file.toPath).parseJson.convertTo[Seq[JsObject]].map { landmark =>
        val (x, y, z) = landmark.fields("coordinates").convertTo[(Double, Double, Double)]
        Landmark(Point[D](x, y, z))
      }
    }
  }
}
